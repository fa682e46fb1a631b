/*
 * Shows and saves the unattended settings: onCreate reads state.json into a MapiDemoState and
 * fills the fields with that object's values for OPI-NL, and save copies the fields back, rewrites
 * the whole file and closes the screen. Because the whole loaded object is written, values of the
 * other dialects and of the attended screen are kept. onClickSave relies on appState being set in
 * onCreate.
 */
package demo.mapi.ccv.eu.mapi_demo.activities.unattended;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import demo.mapi.ccv.eu.mapi_demo.MapiDemoState;
import demo.mapi.ccv.eu.mapi_demo.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Settings of the unattended screen, kept in state.json under "OPI-NL", the dialect that
 * UnAttendedTerminalActivity reads them from.
 */
public class UnAttendedSettingsActivity extends AppCompatActivity {

    private static final String OPI_NL = "OPI-NL";
    private static final String STATE_FILE = "state.json";

    private EditText hostname;
    private EditText amount;
    private EditText minimumAmount;
    private EditText totalAmount;
    private CheckBox restApi;
    private MapiDemoState appState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unattended_settings_activity);
        hostname = findViewById(R.id.unattended_hostname);
        amount = findViewById(R.id.unattended_amount);
        minimumAmount = findViewById(R.id.unattended_minimum_amount);
        totalAmount = findViewById(R.id.unattended_total_amount);
        restApi = findViewById(R.id.unattended_rest_api);
        findViewById(R.id.unattended_save_button).setOnClickListener(view -> onClickSave());

        // Loaded before the fields are filled; on a fresh state the getters give the defaults,
        // such as "10.00" for the amount and "1.00" for the minimum.
        appState = loadLastAppState();
        hostname.setText(appState.getUnAttendedHostname(OPI_NL));
        amount.setText(appState.getUnAttendedAmount(OPI_NL));
        minimumAmount.setText(appState.getUnAttendedMinimumAmount(OPI_NL));
        totalAmount.setText(appState.getUnAttendedTotalAmount(OPI_NL));
        restApi.setChecked(appState.getRestApi(OPI_NL));
    }

    public void onClickSave() {
        // Values are stored as typed, with no check that the amounts are numbers.
        appState.setUnAttendedHostname(OPI_NL, hostname.getText().toString());
        appState.setUnAttendedAmount(OPI_NL, amount.getText().toString());
        appState.setUnAttendedMinimumAmount(OPI_NL, minimumAmount.getText().toString());
        appState.setUnAttendedTotalAmount(OPI_NL, totalAmount.getText().toString());
        appState.setRestApi(OPI_NL, restApi.isChecked());
        // MODE_PRIVATE replaces the file's content instead of appending to it; a write failure is
        // only logged and the screen still finishes.
        try (FileOutputStream outputStream = openFileOutput(STATE_FILE, Context.MODE_PRIVATE)) {
            outputStream.write(new Gson().toJson(appState).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("UnAttendedSettingsActivity", "Failed to save app state: " + e.getLocalizedMessage());
        }
        finish();
    }

    private MapiDemoState loadLastAppState() {
        // On first run there is no state.json, so openFileInput throws FileNotFoundException, an
        // IOException, and a fresh state with defaults is used.
        try (FileInputStream inputStream = openFileInput(STATE_FILE)) {
            return new Gson().fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), MapiDemoState.class);
        } catch (IOException e) {
            Log.e("UnAttendedSettingsActivity", "Unable to read previous app state");
            return new MapiDemoState();
        }
    }
}
