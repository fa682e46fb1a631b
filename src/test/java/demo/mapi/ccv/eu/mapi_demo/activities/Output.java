package demo.mapi.ccv.eu.mapi_demo.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Waits for a screen's output to show texts, running the main looper meanwhile.
 */
final class Output {

    private Output() {
    }

    /** Clicks the view and waits until what the output gains holds each text; returns that gain. */
    static String click(View button, TextView output, String... expected) throws InterruptedException {
        int from = output.length();
        button.performClick();
        return await(output, from, expected);
    }

    static String await(TextView output, int from, String... expected) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String gained = output.getText().toString().substring(from);
            if (Arrays.stream(expected).allMatch(gained::contains)) {
                return gained;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Output lacks " + String.join(", ", expected) + ":\n" + output.getText());
    }
}
