/*
 * Checks that the screens start up, open from their menus, and keep their settings in state.json
 * among the app's private files. saveState and loadState write and read that file as MapiDemoState
 * with Gson. Tests use them to set up what a screen reads on creation and to inspect what a
 * settings screen saved. Each test builds activities with Robolectric and reads or sets their
 * widgets directly.
 */
package demo.mapi.ccv.eu.mapi_demo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import demo.mapi.ccv.eu.mapi_demo.Flow;
import demo.mapi.ccv.eu.mapi_demo.MapiDemoState;
import demo.mapi.ccv.eu.mapi_demo.R;
import demo.mapi.ccv.eu.mapi_demo.activities.attended.AttendedCertificationTestsActivity;
import demo.mapi.ccv.eu.mapi_demo.activities.attended.AttendedSettingsActivity;
import demo.mapi.ccv.eu.mapi_demo.activities.attended.AttendedTerminalActivity;
import demo.mapi.ccv.eu.mapi_demo.activities.unattended.UnAttendedSettingsActivity;
import demo.mapi.ccv.eu.mapi_demo.activities.unattended.UnAttendedTerminalActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens open from the app's start and keep their settings in state.json.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * MODE_PRIVATE replaces any earlier file. The screens read it when they are set up, so a test
     * must call this before building a screen.
     */
    static void saveState(MapiDemoState state) throws IOException {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("state.json", Context.MODE_PRIVATE)) {
            // getBytes uses the platform default charset.
            out.write(new Gson().toJson(state).getBytes());
        }
    }

    /**
     * openFileInput throws FileNotFoundException when nothing has been saved yet.
     */
    static MapiDemoState loadState() throws IOException {
        return new Gson().fromJson(new InputStreamReader(RuntimeEnvironment.getApplication().openFileInput("state.json")), MapiDemoState.class);
    }

    /**
     * The cast works for EditText and Button, since both extend TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Idling the main looper lets the spinner's selection callback run, which loads the fields of
     * that dialect.
     */
    private static void select(AttendedSettingsActivity settings, int dialect) {
        settings.opiDialectSpinner.setSelection(dialect);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherScreensOpenOnFreshInstallAndOnSavedState() throws IOException {
        // No state.json has been written in this test, so the screen shows the default amount
        // 10.00 in EUR.
        AttendedTerminalActivity attended = Robolectric.buildActivity(AttendedTerminalActivity.class).setup().get();
        assertEquals("10.00", text(attended, R.id.amount));
        assertEquals("EUR", attended.currencySpinner.getSelectedItem());
        // A non-null sdkTerminal means the unattended screen uses its SDK terminal while the REST
        // API is off.
        assertNotNull(Robolectric.buildActivity(UnAttendedTerminalActivity.class).setup().get().sdkTerminal);

        MapiDemoState state = new MapiDemoState();
        state.selectedOpiProtocol("OPI-CH");
        state.setAmount("OPI-CH", "7.25");
        state.setCurrency("OPI-CH", "CHF");
        // The unattended hostname is stored under OPI-NL even with OPI-CH selected, and the
        // unattended screen still reads it from there.
        state.setUnAttendedHostname("OPI-NL", "terminal.example");
        saveState(state);
        attended = Robolectric.buildActivity(AttendedTerminalActivity.class).setup().get();
        assertEquals("7.25", text(attended, R.id.amount));
        assertEquals("CHF", attended.currencySpinner.getSelectedItem());
        assertEquals("terminal.example", Robolectric.buildActivity(UnAttendedTerminalActivity.class).setup().get().sdkTerminal.ipAddress());
    }

    @Test
    public void flowSheetListsTheDialectsFlowsAndSetsTheStartLabel() throws IOException {
        MapiDemoState state = new MapiDemoState();
        state.selectedOpiProtocol("OPI-DE");
        saveState(state);
        AttendedTerminalActivity attended = Robolectric.buildActivity(AttendedTerminalActivity.class).setup().get();
        attended.findViewById(R.id.opi_flow_options_button).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        LinearLayout buttons = sheet.findViewById(R.id.lnrlyot_bottomsheets);
        // The sheet must list the dialect's flows in the order of the string array, and Flow.get
        // must know each one.
        String[] flows = attended.getResources().getStringArray(R.array.flows_array_opi_de);
        assertEquals(flows.length, buttons.getChildCount());
        for (int i = 0; i < flows.length; i++) {
            assertEquals(flows[i], ((Button) buttons.getChildAt(i)).getText().toString());
            assertNotNull(Flow.get(flows[i]));
        }
        // Index 25 of the OPI-DE list is "Sale after reservation". Picking it relabels Start and
        // closes the sheet.
        buttons.getChildAt(25).performClick();
        assertEquals("Sale after reservation", attended.startButton.getText().toString());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void menusOpenTheirScreensAndClearTheOutput() {
        AttendedTerminalActivity attended = Robolectric.buildActivity(AttendedTerminalActivity.class).setup().get();
        UnAttendedTerminalActivity unattended = Robolectric.buildActivity(UnAttendedTerminalActivity.class).setup().get();
        assertOpens(attended, R.id.action_settings, AttendedSettingsActivity.class);
        assertOpens(attended, R.id.action_certification_test_url, AttendedCertificationTestsActivity.class);
        assertOpens(unattended, R.id.action_settings, UnAttendedSettingsActivity.class);
        // The clear-output menu item empties the output field.
        attended.resultTextField.setText("output");
        shadowOf(attended).clickMenuItem(R.id.action_clear_output);
        assertEquals("", attended.resultTextField.getText().toString());
    }

    /**
     * clickMenuItem returns true when the activity handled the item. The started intent must name
     * the expected screen, which must not finish as soon as it is set up with that intent.
     */
    private static void assertOpens(Activity from, int menuItem, Class<? extends Activity> screen) {
        assertTrue(shadowOf(from).clickMenuItem(menuItem));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
    }

    @Test
    public void attendedSettingsAreKeptPerDialectAndRefuseABadVolume() throws IOException {
        AttendedSettingsActivity settings = Robolectric.buildActivity(AttendedSettingsActivity.class).setup().get();
        // Index 2 is OPI-DE, as the saved protocol shows.
        select(settings, 2);
        settings.hostname.setText("de-terminal");
        settings.port.setText("4200");
        // Socket mode index 0 is saved as single socket.
        settings.socketModeSpinner.setSelection(0);
        // COFRTF index 1 is saved as "I".
        settings.cofrtfSpinner.setSelection(1);
        // Eleven nines is more than Integer.MAX_VALUE (2147483647), and the reference number is
        // read back as an Integer.
        settings.referenceNumber.setText("99999999999");
        EditText volume = settings.findViewById(R.id.eaaAudioVolume);
        // A volume of 101 gets an error and keeps the screen open. A blank volume gets past its
        // own check, but then the reference number is refused.
        volume.setText("101");
        settings.findViewById(R.id.terminal_save_button).performClick();
        assertNotNull(volume.getError());
        assertFalse(settings.isFinishing());
        volume.setText(" ");
        settings.findViewById(R.id.terminal_save_button).performClick();
        assertNotNull(settings.referenceNumber.getError());
        assertFalse(settings.isFinishing());
        settings.referenceNumber.setText("42");
        settings.findViewById(R.id.terminal_save_button).performClick();
        // A save that passes every check finishes the screen.
        assertTrue(settings.isFinishing());

        MapiDemoState saved = loadState();
        assertEquals("OPI-DE", saved.selectedOpiProtocol());
        // The blank volume is saved as null.
        assertNull(saved.getEaaAudioVolume("OPI-DE"));
        assertTrue(saved.isSingleSocket("OPI-DE"));
        assertEquals("I", saved.getCOFRTF("OPI-DE"));
        assertEquals(Integer.valueOf(42), saved.getReferenceNumber("OPI-DE"));
        // Saving OPI-DE leaves the values of OPI-NL unset.
        assertNull(saved.getHostname("OPI-NL"));

        settings = Robolectric.buildActivity(AttendedSettingsActivity.class).setup().get();
        assertEquals("de-terminal", settings.hostname.getText().toString());
        assertEquals("4200", settings.port.getText().toString());
        assertEquals("42", settings.referenceNumber.getText().toString());
        // The field shows a null volume as an empty text.
        assertEquals("", volume(settings));
        // Switching to OPI-NL loads its own values: empty hostname and reference number, and port
        // 4100 by default.
        select(settings, 0);
        assertEquals("", settings.hostname.getText().toString());
        assertEquals("4100", settings.port.getText().toString());
        assertEquals("", settings.referenceNumber.getText().toString());
        // The volume 100 is accepted.
        setText(settings, R.id.eaaAudioVolume, "100");
        settings.findViewById(R.id.terminal_save_button).performClick();
        saved = loadState();
        assertEquals(Integer.valueOf(100), saved.getEaaAudioVolume("OPI-NL"));
        assertNull(saved.getCOFRTF("OPI-NL"));
        assertNull(saved.getReferenceNumber("OPI-NL"));
        // Saving OPI-NL keeps the OPI-DE port saved earlier.
        assertEquals("4200", saved.getPort("OPI-DE"));
    }

    private static String volume(Activity settings) {
        return text(settings, R.id.eaaAudioVolume);
    }

    @Test
    public void unattendedSettingsAreSavedAndReadByTheUnattendedScreen() {
        UnAttendedSettingsActivity settings = Robolectric.buildActivity(UnAttendedSettingsActivity.class).setup().get();
        // A fresh unattended settings screen shows the default amount 10.00.
        assertEquals("10.00", text(settings, R.id.unattended_amount));
        setText(settings, R.id.unattended_hostname, "kiosk-terminal");
        setText(settings, R.id.unattended_total_amount, "30.00");
        settings.findViewById(R.id.unattended_save_button).performClick();
        assertTrue(settings.isFinishing());
        // The saved hostname becomes the SDK terminal's IP address.
        assertEquals("kiosk-terminal", Robolectric.buildActivity(UnAttendedTerminalActivity.class).setup().get().sdkTerminal.ipAddress());

        settings = Robolectric.buildActivity(UnAttendedSettingsActivity.class).setup().get();
        assertEquals("30.00", text(settings, R.id.unattended_total_amount));
        ((CheckBox) settings.findViewById(R.id.unattended_rest_api)).setChecked(true);
        settings.findViewById(R.id.unattended_save_button).performClick();
        UnAttendedTerminalActivity unattended = Robolectric.buildActivity(UnAttendedTerminalActivity.class).setup().get();
        assertNotNull(unattended.restTerminal);
        assertNull(unattended.sdkTerminal);
    }
}
