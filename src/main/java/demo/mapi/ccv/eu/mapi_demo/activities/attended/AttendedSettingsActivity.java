/*
 * Holds the attended-terminal settings screen, where each OPI dialect keeps its own host, ports,
 * numbers, socket mode, card-on-file flag and EAA values inside one MapiDemoState. The state is
 * read from the private file state.json when the screen opens, and the widgets are filled for the
 * dialect selected there. Choosing another dialect reloads every field from the state for that
 * dialect. Save checks the input through EaaSettingsController, writes every field under the
 * selected dialect, serialises the whole state back to state.json with Gson and closes the screen.
 */
package demo.mapi.ccv.eu.mapi_demo.activities.attended;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import demo.mapi.ccv.eu.mapi_demo.AndroidLogger;
import demo.mapi.ccv.eu.mapi_demo.MapiDemoState;
import demo.mapi.ccv.eu.mapi_demo.R;
import demo.mapi.ccv.eu.mapi_demo.settings.EaaSettingsController;

import eu.elnerex.mapi.core.logging.MPALogging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class AttendedSettingsActivity extends AppCompatActivity {

    public Spinner socketModeSpinner;
    public Spinner opiDialectSpinner;
    public Spinner cofrtfSpinner;
    public View portLayout;
    public EditText compatibilityPort;
    public EditText hostname;
    public EditText receiptNumber;
    public EditText referenceNumber;
    public EditText transactionId;
    public EditText port;
    public EditText myCCVShopLocationId;
    private EaaSettingsController eaaSettings;

    private MapiDemoState appState = new MapiDemoState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attended_settings_activity);
        this.socketModeSpinner = findViewById(R.id.socketMode);
        this.opiDialectSpinner = findViewById(R.id.dialects);
        this.cofrtfSpinner = findViewById(R.id.cofrtf);
        this.portLayout = findViewById(R.id.portLayout);
        this.compatibilityPort = findViewById(R.id.compatibilityPort);
        this.hostname = findViewById(R.id.hostname);
        this.receiptNumber = findViewById(R.id.receiptNumber);
        this.referenceNumber = findViewById(R.id.referenceNumber);
        this.transactionId = findViewById(R.id.transactionId);
        this.port = findViewById(R.id.port);
        this.myCCVShopLocationId = findViewById(R.id.myCCVShopLocationIdInput);
        // Built after setContentView, because the controller looks up its own views in this
        // activity's layout.
        this.eaaSettings = new EaaSettingsController(this);
        findViewById(R.id.terminal_save_button).setOnClickListener(x -> onClickSave());
        MPALogging.addLogger(new AndroidLogger("AttendedSettingsActivity"));

        // Loading must come before initWidgets, because refreshDisplayedSettings reads appState to
        // fill the fields.
        loadLastAppState();
        initWidgets();
    }

    /**
     * Stays on the screen when the EAA volume or the reference number is rejected; otherwise it
     * closes the screen even when writing the file failed, since saveNewAppState only logs an
     * IOException.
     */
    public void onClickSave() {
        if (!eaaSettings.validate()) return;
        try {
            saveNewAppState();
        } catch (NumberFormatException ex) {
            // The reference number is beyond the int range; the file is not written yet.
            referenceNumber.setError("Enter a number up to " + Integer.MAX_VALUE + ", or leave empty");
            referenceNumber.requestFocus();
            return;
        }
        onBackPressed();
    }

    private void initWidgets() {
        // The init methods set up and return the same spinner objects found in onCreate, so these
        // assignments keep the fields unchanged.
        this.socketModeSpinner = initSocketModeSpinner();
        this.opiDialectSpinner = initOpiDialectSpinner();
        this.cofrtfSpinner = initCofrtfSpinner();

        refreshDisplayedSettings();
    }

    /**
     * Builds an adapter over a string-array resource, with the platform's simple layouts for the
     * closed spinner and its drop-down rows.
     */
    private ArrayAdapter<CharSequence> createSpinnerAdapter(AttendedSettingsActivity activity, int arrayId) {
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(activity, arrayId, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return arrayAdapter;
    }

    private Spinner initOpiDialectSpinner() {
        ArrayAdapter<CharSequence> arrayAdapter = createSpinnerAdapter(AttendedSettingsActivity.this, R.array.dialects_array);
        opiDialectSpinner.setAdapter(arrayAdapter);

        opiDialectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Makes the chosen dialect the state's selected protocol and refills every field
                // from the stored values, so edits not yet saved for the previous dialect are
                // replaced.
                String selectedItem = (String) parent.getItemAtPosition(position);
                appState.selectedOpiProtocol(selectedItem);
                refreshDisplayedSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return opiDialectSpinner;
    }

    private Spinner initSocketModeSpinner() {
        ArrayAdapter<CharSequence> adapter = createSpinnerAdapter(AttendedSettingsActivity.this, R.array.socket_modes);
        socketModeSpinner.setAdapter(adapter);
        socketModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the mode that refreshDisplayedSettings selects when the dialect is
                // not single-socket; only that mode shows the compatibility port next to the port.
                boolean selected = position == 1;

                // The existing LayoutParams object is changed in place, so no setLayoutParams call
                // follows.
                portLayout.getLayoutParams().width = selected
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : ViewGroup.LayoutParams.MATCH_PARENT;

                compatibilityPort.setVisibility(selected
                        ? View.VISIBLE
                        : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return socketModeSpinner;
    }

    private Spinner initCofrtfSpinner() {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.cofrtf)
        ) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                // Position 0 is the entry that saveNewAppState stores as null, and it is greyed in
                // the drop-down list only.
                if (position == 0) {
                    view.setTextColor(Color.GRAY);
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cofrtfSpinner.setAdapter(adapter);
        return cofrtfSpinner;
    }

    private void loadLastAppState() {
        String stateAsJson = null;
        try {
            // A missing file makes FileInputStream throw FileNotFoundException, an IOException, so
            // stateAsJson stays null and a fresh state is used.
            File file = getApplicationContext().getFileStreamPath("state.json");
            // The whole file is read into one buffer sized from its length in a single read call.
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
            stateAsJson = new String(bytes);
        } catch (IOException ex) {
            Log.e("AttendedSettingsActivity", "Unable to read previous app state");
        }
        appState = stateAsJson != null
                ? new Gson().fromJson(stateAsJson, MapiDemoState.class)
                : new MapiDemoState();
    }

    private boolean isSingleSocketSelected() {
        // For an ArrayAdapter the item id equals the position, so id 0 is the first socket mode,
        // which is single socket.
        long item = socketModeSpinner.getSelectedItemId();
        return item == 0;
    }

    private void saveNewAppState() {
        try {
            // Every value below is keyed by the dialect currently shown in the spinner, so the
            // other dialects' stored values are left as they are.
            String lastSelectedProtocol = this.opiDialectSpinner.getSelectedItem().toString();
            appState.setPort(lastSelectedProtocol, this.port.getText().toString());
            appState.setCompatibilityPort(lastSelectedProtocol, this.compatibilityPort.getText().toString());
            appState.setHostname(lastSelectedProtocol, this.hostname.getText().toString());
            appState.setTransactionId(lastSelectedProtocol, this.transactionId.getText().toString());
            appState.setReceiptNumber(lastSelectedProtocol, this.receiptNumber.getText().toString());
            final String referenceNumberText = this.referenceNumber.getText().toString();
            // A blank field stores null; text outside the int range makes Integer.valueOf throw
            // NumberFormatException, which onClickSave handles before anything is written to the
            // file.
            appState.setReferenceNumber(lastSelectedProtocol, StringUtils.isNotEmpty(referenceNumberText) ? Integer.valueOf(referenceNumberText) : null);
            appState.setSingleSocket(lastSelectedProtocol, isSingleSocketSelected());
            appState.selectedOpiProtocol(lastSelectedProtocol);
            appState.setMyCCVShopLocationId(lastSelectedProtocol, this.myCCVShopLocationId.getText().toString());
            // Position 0 stores null, and any other entry stores its text; returnCofrtfPosition
            // maps the stored values back to positions.
            appState.setCOFRTF(lastSelectedProtocol, this.cofrtfSpinner.getSelectedItemPosition() != 0 ? this.cofrtfSpinner.getSelectedItem().toString() : null);
            // The EAA values join the state before serialisation, so they are written to the same
            // file.
            eaaSettings.save(appState, lastSelectedProtocol);

            String stateAsJson = new Gson().toJson(appState);
            // MODE_PRIVATE replaces the previous content of state.json rather than appending to
            // it.
            FileOutputStream fos = getApplicationContext().openFileOutput("state.json", Context.MODE_PRIVATE);
            fos.write(stateAsJson.getBytes());
            fos.close();
        } catch (IOException ex) {
            Log.e("AttendedSettingsActivity", "Failed to save app state: " + ex.getLocalizedMessage());
        }
    }

    private void refreshDisplayedSettings() {
        String currentOpiProtocol = appState.selectedOpiProtocol();

        this.port.setText(appState.getPort(currentOpiProtocol));
        this.compatibilityPort.setText(appState.getCompatibilityPort(currentOpiProtocol));
        this.transactionId.setText(appState.getTransactionId(currentOpiProtocol));
        this.receiptNumber.setText(appState.getReceiptNumber(currentOpiProtocol));
        // A null reference number becomes an empty field instead of the text "null".
        this.referenceNumber.setText(Objects.toString(appState.getReferenceNumber(currentOpiProtocol), ""));
        this.hostname.setText(appState.getHostname(currentOpiProtocol));
        // This is the reverse of isSingleSocketSelected: single socket selects position 0 and any
        // other mode selects position 1.
        this.socketModeSpinner.setSelection(appState.isSingleSocket(currentOpiProtocol) ? 0 : 1);
        this.opiDialectSpinner.setSelection(returnOpiDialectPosition());
        this.myCCVShopLocationId.setText(appState.getMyCCVShopLocationId(currentOpiProtocol));
        this.cofrtfSpinner.setSelection(returnCofrtfPosition());
        // The EAA block is hidden for OPI-CH, and validate skips its volume check while the block
        // is hidden.
        eaaSettings.setVisible(!"OPI-CH".equals(currentOpiProtocol));
        eaaSettings.display(appState, currentOpiProtocol);
    }

    /**
     * Maps the selected protocol to its entry in the dialect spinner: OPI-CH gives 1, OPI-DE gives
     * 2, and any other name gives 0.
     */
    private int returnOpiDialectPosition() {
        String currentOpiProtocol = appState.selectedOpiProtocol();
        int dialectPosition = 0;

        switch (currentOpiProtocol) {
            case "OPI-CH":
                dialectPosition=1;
                break;
            case "OPI-DE":
                dialectPosition=2;
                break;
        }
        return dialectPosition;
    }

    /**
     * Turns the stored card-on-file value back into a spinner position: null gives 0, "I" gives 1,
     * "E" gives 2, and any other text gives 0.
     */
    private int returnCofrtfPosition () {
        int cofrtfPosition = 0;
        String cofrtfValue = appState.getCOFRTF(appState.selectedOpiProtocol());
        if (cofrtfValue == null) return 0;
        switch (cofrtfValue) {
            case "I":
                cofrtfPosition = 1;
                break;
            case "E":
                cofrtfPosition = 2;
                break;
        }
        return cofrtfPosition;
    }

}
