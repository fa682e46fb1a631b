package demo.mapi.ccv.eu.mapi_demo.activities.attended;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import demo.mapi.ccv.eu.mapi_demo.R;

/**
 * The certification tests screen, opened from the attended screen's menu.
 */
public class AttendedCertificationTestsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attended_certification_tests);
    }
}
