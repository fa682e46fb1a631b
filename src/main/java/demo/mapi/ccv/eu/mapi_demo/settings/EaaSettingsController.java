package demo.mapi.ccv.eu.mapi_demo.settings;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import demo.mapi.ccv.eu.mapi_demo.MapiDemoState;
import demo.mapi.ccv.eu.mapi_demo.R;

import eu.elnerex.mapi.core.terminal.EaaMode;

import org.apache.commons.lang.StringUtils;

/**
 * Owns the EAA widgets of the terminal settings screen:
 * the start-mode spinner, the audio-device spinner and the audio-volume field.
 *
 * <p>A missing value is shown as the "Null" option of a spinner and stored as {@code null}.
 */
public class EaaSettingsController {

    /**
     * Both bounds are inclusive: 0 and 100 are accepted, 101 is not.
     */
    public static final int MIN_AUDIO_VOLUME = 0;
    public static final int MAX_AUDIO_VOLUME = 100;

    private static final String NULL_OPTION = "Null";

    private final View container;
    private final Spinner startModeSpinner;
    private final Spinner audioDeviceSpinner;
    private final EditText audioVolume;

    /**
     * @param activity the screen owning the EAA views
     */
    public EaaSettingsController(Activity activity) {
        this.container = activity.findViewById(R.id.eaa_settings);
        this.startModeSpinner = activity.findViewById(R.id.eaaStartMode);
        this.audioDeviceSpinner = activity.findViewById(R.id.eaaAudioDevice);
        this.audioVolume = activity.findViewById(R.id.eaaAudioVolume);
        startModeSpinner.setAdapter(createSpinnerAdapter(activity, R.array.eaa_start_modes));
        audioDeviceSpinner.setAdapter(createSpinnerAdapter(activity, R.array.eaa_audio_devices));
    }

    /**
     * Shows the persisted EAA values of the given protocol.
     *
     * @param state source of the persisted state
     * @param opiProtocol protocol key the values belong to
     */
    public void display(MapiDemoState state, String opiProtocol) {
        select(startModeSpinner, state.getEaaStartMode(opiProtocol));
        select(audioDeviceSpinner, state.getEaaAudioDevice(opiProtocol));
        Integer volume = state.getEaaAudioVolume(opiProtocol);
        audioVolume.setText(volume == null ? "" : String.valueOf(volume));
        // This clears an error left from an earlier validation, so it does not remain after the
        // shown protocol changes.
        audioVolume.setError(null);
    }

    /**
     * Validation gate for the save button: when the settings are visible, the volume must be
     * blank or a valid value.
     *
     * @return {@code true} when saving may proceed; otherwise the volume field shows its error
     */
    public boolean validate() {
        // A blank field is valid and saves as null. Hidden settings are never rejected.
        if (container.getVisibility() == View.VISIBLE
                && !isAudioVolumeBlank() && parseAudioVolume() == null) {
            audioVolume.setError("Enter a value between " + MIN_AUDIO_VOLUME
                    + " and " + MAX_AUDIO_VOLUME + ", or leave empty");
            audioVolume.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Collects the settings into the state.
     *
     * @param state target of the persisted state
     * @param opiProtocol protocol key the values belong to
     */
    public void save(MapiDemoState state, String opiProtocol) {
        state.setEaaStartMode(opiProtocol, selectedValue(startModeSpinner));
        state.setEaaAudioDevice(opiProtocol, selectedValue(audioDeviceSpinner));
        // Blank, non-numeric or out-of-range text is stored as null. This includes invalid text
        // left in a hidden field.
        state.setEaaAudioVolume(opiProtocol, parseAudioVolume());
    }

    /**
     * @param visible whether the EAA settings are shown
     */
    public void setVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the EaaMode value object from the persisted state.
     *
     * @param state source of the persisted state
     * @param opiProtocol protocol key to derive for
     * @return the EaaMode for this protocol
     */
    public static EaaMode eaaMode(MapiDemoState state, String opiProtocol) {
        return EaaMode.builder()
                .startEaaMode(state.getEaaStartMode(opiProtocol))
                .audioDevice(state.getEaaAudioDevice(opiProtocol))
                .audioVolume(state.getEaaAudioVolume(opiProtocol))
                .build();
    }

    private boolean isAudioVolumeBlank() {
        // Whitespace-only input counts as blank.
        return audioVolume.getText().toString().trim().isEmpty();
    }

    /**
     * @return the volume as an {@code Integer}, or {@code null} when blank, not numeric or out of the range
     */
    private Integer parseAudioVolume() {
        String text = audioVolume.getText().toString().trim();
        // isNumeric accepts only digits, so "-5", "+5" and "5.0" give null. " 42 " gives 42 after
        // trimming.
        if (text.isEmpty() || !StringUtils.isNumeric(text)) return null;
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // A digit string too long for an int, such as "99999999999", ends up here.
            return null;
        }
        // Example: "150" is out of range and gives null.
        return (value < MIN_AUDIO_VOLUME || value > MAX_AUDIO_VOLUME) ? null : value;
    }

    private static void select(Spinner spinner, String value) {
        ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) spinner.getAdapter();
        // Null is shown as the "Null" entry. A value missing from the array gives -1 from
        // getPosition and falls back to the first entry.
        spinner.setSelection(Math.max(adapter.getPosition(value == null ? NULL_OPTION : value), 0));
    }

    /**
     * @return the selected text, or {@code null} when the "Null" option is selected
     */
    private static String selectedValue(Spinner spinner) {
        Object selected = spinner.getSelectedItem();
        // No selection at all is also treated as null.
        if (selected == null || NULL_OPTION.equals(selected.toString())) return null;
        return selected.toString();
    }

    private static ArrayAdapter<CharSequence> createSpinnerAdapter(Activity activity, int itemsId) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                activity, itemsId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
