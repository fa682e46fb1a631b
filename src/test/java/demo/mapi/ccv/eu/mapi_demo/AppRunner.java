/*
 * Robolectric test that finds the app's launcher activity by simple name, drives it through
 * setup() and prints every visible text on its screen, depth first. It fails with
 * IllegalArgumentException when no launcher activity matches.
 */
package demo.mapi.ccv.eu.mapi_demo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: launches the launcher activity named by -Dactivity (simple class name, default
 * AttendedTerminalActivity) as the device would, and prints the texts its screen shows.
 * Run: mvn -q test -Dtest=AppRunner -Dactivity=UnAttendedTerminalActivity
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        String wanted = System.getProperty("activity", "AttendedTerminalActivity");
        // Only launcher activities of this app's own package are considered.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            // The leading dot keeps names apart: AttendedTerminalActivity does not match
            // x.UnAttendedTerminalActivity.
            if (name.endsWith("." + wanted)) {
                // setup() runs the activity through create, start, resume and visible, so its
                // views exist before printing.
                Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class))
                        .setup().get();
                print(activity.getWindow().getDecorView());
                return;
            }
        }
        throw new IllegalArgumentException("No launcher activity " + wanted);
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text shows the hint in brackets instead, so an empty field hinted Amount
            // prints [Amount].
            if (text.getText().length() > 0) {
                System.out.println(text.getText());
            } else if (text.getHint() != null) {
                System.out.println("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
