/*
 * Runs an attended payment terminal from one Android screen: the user picks a flow from a bottom
 * sheet, enters an amount and currency, and presses start. onStart reads state.json into appState
 * and copies the selected protocol's settings into fields. startFlow then builds an
 * ExternalTerminal from those fields and hands a request to the dialect's PaymentHandler. Each
 * handler gets this activity, which implements DelegationFactory. The delegates it creates print
 * results, keep token, hashData and approvalCode for later flows, and call finishFlow. Some flows
 * first collect transaction data through chained dialogs, and the last dialog's dismiss listener
 * sends the request; a non-null activeFlow blocks a second start until finishFlow clears it.
 */
package demo.mapi.ccv.eu.mapi_demo.activities.attended;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import demo.mapi.ccv.eu.mapi_demo.AndroidLogger;
import demo.mapi.ccv.eu.mapi_demo.DelegationFactory;
import demo.mapi.ccv.eu.mapi_demo.Flow;
import demo.mapi.ccv.eu.mapi_demo.FlowData;
import demo.mapi.ccv.eu.mapi_demo.MapiDemoState;
import demo.mapi.ccv.eu.mapi_demo.R;
import demo.mapi.ccv.eu.mapi_demo.formatters.OutputFormatter;
import demo.mapi.ccv.eu.mapi_demo.handlers.OpiChFlowHandler;
import demo.mapi.ccv.eu.mapi_demo.handlers.OpiDeFlowHandler;
import demo.mapi.ccv.eu.mapi_demo.handlers.OpiNlFlowHandler;
import demo.mapi.ccv.eu.mapi_demo.handlers.PaymentHandler;
import demo.mapi.ccv.eu.mapi_demo.settings.EaaSettingsController;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.CashierInputCallback;
import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.request.CardCircuitCollectionRequest;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.Param;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.CustomerSignatureCallback;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.COFRTF;
import eu.elnerex.mapi.core.payment.CardCircuitStateType;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReadResult;
import eu.elnerex.mapi.core.payment.CardReaderResult;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.payment.receipt.AdditionalReceiptTextRequest;
import eu.elnerex.mapi.core.payment.receipt.ReceiptDeviceTarget;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.LanguageCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the state that dialogs, flows and delegate callbacks share through fields. The dialogs set
 * transactionId, approvalCode and originalTransactionRequestType. Successful payments set token,
 * hashData and approvalCode. refreshDisplayedSettings sets the connection settings. None of these
 * is cleared when a flow ends, so a later flow reads what an earlier one left.
 */
public class AttendedTerminalActivity extends AppCompatActivity implements DelegationFactory {

    /**
     * These three keys are compared with appState.selectedOpiProtocol() in flowHandler,
     * terminalType and opiFlowsArray. Any other value takes the OPI-NL branch in all three
     * switches.
     */
    private static final String OPI_DE = "OPI-DE";
    private static final String OPI_CH = "OPI-CH";
    private static final String OPI_NL = "OPI-NL";
    private static final String TAG = "AttendedActivity";
    public EditText amount;
    public Spinner currencySpinner;
    public Button startButton;
    public TextView resultTextField;
    /**
     * Loaded from the saved state for the selected protocol in refreshDisplayedSettings.
     * ViewBasedFlowData hands it to buildPayment as the last receipt number.
     */
    private String receiptNumber;
    /**
     * Loaded from the saved state in refreshDisplayedSettings. It is sent as the reference number
     * of a SALE payment and of a REFUND, and may be null if the state holds none.
     */
    private Integer referenceNumber;
    /**
     * Starts from the saved state and is overwritten by the STAN dialog.
     * ViewBasedFlowData.getTransactionId turns an empty string into null, but the authorise,
     * capture and external-void builders read this field directly.
     */
    private String transactionId;
    public LinearLayout abortButtonLayout;
    public LinearLayout opiFlowLayout;

    /**
     * Non-null from the moment startFlow runs until finishFlow. While it is set, onStartClicked
     * ignores the start button. askApprovalCode reads it to tell a void chain from an authorise or
     * capture chain.
     */
    private Flow activeFlow;
    /**
     * Set by the approval-code dialogs and by any successful payment whose result has a non-empty
     * code. Reservation follow-up flows send it as is, so after a reservation succeeds its code is
     * ready for SALE_AFTER_RESERVATION or an adjustment.
     */
    private String approvalCode;
    /**
     * Chosen in askVoidInput or askOriginalTransactionType. canPerformExternalVoid needs it to be
     * non-null, and it is kept after the flow ends.
     */
    private RequestType originalTransactionRequestType;
    /**
     * Copied from a successful payment only when the result's token is non-empty. The token-based
     * void, sale-after-reservation and reservation-adjustment flows read it and may send null if
     * no payment has produced one.
     */
    private String token;
    /**
     * Reply thread built by a cashier-input button handler. startAskMerchantInputThread starts it
     * and then sets the field back to null.
     */
    private Thread askMerchantInputThread;

    private String myCCVShopLocationId;
    /**
     * Request id of the last PAYMENT flow. It is saved to state.json and restored by
     * refreshDisplayedSettings, so the recovery flows can ask about that payment after a restart.
     */
    private String previousPaymentId;
    /**
     * The default instance lasts only until onStart, where loadLastAppState replaces it with the
     * saved state or with a fresh one.
     */
    private MapiDemoState appState = new MapiDemoState();

    /**
     * Refers to the flow-picker bottom sheet made in showOpiFlowOptions. The AlertDialog button
     * handlers below call dismiss or cancel on this field, while AlertDialog buttons also close
     * their own dialog, and that self-close is what runs the dismiss listeners.
     */
    private BottomSheetDialog dialog;
    /**
     * Registered with MPALogging in onCreate and removed in onDestroy, so each add is paired with
     * a remove.
     */
    private AndroidLogger androidLogger = new AndroidLogger("AttendedTerminalActivity");
    /**
     * Created in initWidgets. Every delegate prints through it, so it must exist before any flow
     * starts.
     */
    private OutputFormatter resultFieldFormatter;
    /**
     * Answer that onDeliverGoodsOrServices gives for delivery-box payments. It is set by
     * PAYMENT_DELIVERED and PAYMENT_NOT_DELIVERED and keeps its last value, which is true at
     * start, for a plain PAYMENT.
     */
    private boolean deliveryBoxGoodsDelivered = true;
    /**
     * Text of the flow button last picked in the bottom sheet. onStartClicked maps it to a Flow
     * with Flow.get.
     */
    private String selectedOpiFlow = "Payment";
    private String hostname;
    /**
     * Parsed from the saved state in refreshDisplayedSettings. Both socket modes send it as the
     * terminal port.
     */
    private int port;
    /**
     * Sent only when dual socket is selected; in single-socket mode externalTerminal leaves it
     * out.
     */
    private int compatibilityPort;
    private boolean isSingleSocketSelected;
    /**
     * Selected protocol key, which picks the handler, the terminal type and the list of flows
     * shown.
     */
    private String opiDialect;
    /**
     * Set from a successful payment result when its hashData is non-empty, then sent by
     * PAYMENT_WITH_TOKEN.
     */
    private String hashData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attended_terminal);
        // Lets the layout draw behind the system bars. applyEdgeToEdgeOnRootView then pads the
        // root view so its content does not sit under them.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        applyEdgeToEdgeOnRootView(findViewById(R.id.attended_activity_layout));
        resultTextField = findViewById(R.id.output);
        currencySpinner = findViewById(R.id.currency);
        amount = findViewById(R.id.amount);
        abortButtonLayout = findViewById(R.id.abort_button_layout);
        opiFlowLayout = findViewById(R.id.opi_flow_layout);
        startButton = findViewById(R.id.start_button);

        // Abort buttons call startFlow directly and skip onStartClicked's activeFlow check, so
        // they can be sent while another flow is running.
        findViewById(R.id.abort_on_new_connection_button).setOnClickListener(view -> abortOnNewConnectionButtonClicked());
        findViewById(R.id.abort_button).setOnClickListener(view -> abortButtonClicked());
        findViewById(R.id.start_button).setOnClickListener(view -> onStartClicked());
        findViewById(R.id.opi_flow_options_button).setOnClickListener(view -> showOpiFlowOptions());

        // Paired with removeLogger in onDestroy.
        MPALogging.addLogger(androidLogger);
    }

    @Override
    protected void onDestroy() {
        MPALogging.removeLogger(androidLogger);
        super.onDestroy();
    }

    /**
     * Sets the view's padding to the system bar insets each time insets are applied. For example,
     * a top inset of 63 pixels gives 63 pixels of top padding. It returns the same insets without
     * consuming them.
     */
    public void applyEdgeToEdgeOnRootView(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return windowInsets;
            }
        });
    }
    @Override
    protected void onStart() {
        // Runs every time the screen comes back, so state.json is read again before initWidgets.
        // loadLastAppState must come first because initWidgets reads appState through
        // refreshDisplayedSettings.
        super.onStart();
        loadLastAppState();
        initWidgets();
    }

    /**
     * Sent at once, even while another flow is active, because it goes straight to startFlow.
     */
    public void abortOnNewConnectionButtonClicked() {
        this.startFlow(Flow.ABORT_ON_NEW_CONNECTION);
    }

    public void abortButtonClicked() {
        this.startFlow(Flow.ABORT);
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initWidgets() {
        // Lets the user scroll the output once it grows past the view's height.
        this.resultTextField.setMovementMethod(new ScrollingMovementMethod());
        // Sets the currency adapter on each onStart. refreshDisplayedSettings below relies on it
        // to find the saved currency's position.
        this.currencySpinner = initCurrencyButton();
        // Posts every append to the UI thread, so the formatter can be called from any thread.
        OutputFormatter.OutputAppender outputAppender = new OutputFormatter.OutputAppender() {
            @Override
            public void append(String s) {
                runOnUiThread(() -> AttendedTerminalActivity.this.resultTextField.append(s));
            }
        };
        resultFieldFormatter = new OutputFormatter(outputAppender);
        // Must run after the currency adapter and the formatter are set, because it selects the
        // saved currency in that adapter.
        refreshDisplayedSettings();
    }

    public void onStartClicked() {
        hideKeyboard();
        // The text picked in the bottom sheet is mapped back to its Flow here.
        Flow selectedOpiFlow = Flow.get(this.selectedOpiFlow);
        // While a flow runs a second press does nothing; only finishFlow makes start work again.
        if (this.activeFlow == null) {
            this.resultTextField.setText("");
            // Saves the amount and currency typed so far, so the next onStart restores them even
            // if this flow fails.
            saveNewAppState();
            try {
                startFlow(selectedOpiFlow);
            } catch (NumberFormatException ex) {
                // A flow that needs the amount sends nothing while the field is empty.
                finishFlow();
                Toast.makeText(this, "Please enter an amount", Toast.LENGTH_LONG).show();
                return;
            }
            // Swaps the flow picker for the abort buttons only once startFlow has returned without
            // throwing.
            this.abortButtonLayout.setVisibility(View.VISIBLE);
            this.opiFlowLayout.setVisibility(View.GONE);
            startAndroid10Intent();
        }
    }

    /**
     * Only on Android 10 (API 29) and up. resolveActivity checks that some activity handles the
     * action before startActivity, which would otherwise throw ActivityNotFoundException; if none
     * does, a toast says so and the flow goes on.
     */
    private void startAndroid10Intent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent paymentIntent = new Intent();
            paymentIntent.setAction("eu.ccv.payment.action.SHOW_PAYMENT");
            if (paymentIntent.resolveActivity(getPackageManager()) != null) {
                paymentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(paymentIntent);
            } else {
                Toast.makeText(this, "couldn't find launcher intent for payment", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startFlow(Flow newFlow) {
        Log.i(TAG, "Handling flow: " + newFlow);
        // Clears the output view for every flow, including aborts and the reprint started from
        // showReprintTicketDialog.
        this.resultTextField.setText("");
        // Set before the switch so dialogs opened below can tell which flow asked; askApprovalCode
        // checks it.
        this.activeFlow = newFlow;
        // A new handler is made for every flow, chosen by the dialect active at that moment.
        PaymentHandler flowHandler = flowHandler();
        // Reads the amount and currency widgets at call time. getAmount throws
        // NumberFormatException when the amount field is empty or not a number; onStartClicked
        // then ends the flow.
        ViewBasedFlowData flowData = new ViewBasedFlowData();
        // Sent only with PAYMENT and TRANSACTION_OVERVIEW.
        int shiftNumber = 1;
        switch (newFlow) {
            case PAYMENT: {
                Payment payment = buildPayment(flowData);
                // Keeps the request id and saves it before sending, so RECOVERY_VERIFICATION can
                // still name this payment if the app stops mid-payment.
                this.previousPaymentId = payment.requestId();
                this.saveNewAppState();
                flowHandler.startPayment(externalTerminal().shiftNumber(shiftNumber), payment);
                break;
            }
            // Sets the delivery answer, then recurses into PAYMENT. That call sets activeFlow to
            // PAYMENT and clears the output again.
            case PAYMENT_DELIVERED:
                this.deliveryBoxGoodsDelivered = true;
                startFlow(Flow.PAYMENT);
                break;
            case PAYMENT_NOT_DELIVERED:
                this.deliveryBoxGoodsDelivered = false;
                startFlow(Flow.PAYMENT);
                break;
            case REFUND:
                // Needs a valid amount. The reference number comes from the saved state and may be
                // null.
                flowHandler.startRefund(externalTerminal(), Payment.Type.REFUND, flowData.getAmount(), flowData.getReferenceNumber());
                break;
            case VOID: {
                // The amount is optional here: an empty or blank field sends null instead of
                // letting getAmount throw.
                Money amount = flowData.hasAmount() ? flowData.getAmount() : null;
                flowHandler.startVoid(
                        externalTerminal(),
                        Payment.Type.VOID,
                        amount,
                        flowData.getTransactionId(), null, null);
                break;
            }
            // Sends nothing until the void dialog is answered; performVoid's listener then sends
            // the request.
            case VOID_WITH_USER_INPUT:
                performVoid(flowHandler, flowData, null);
                break;
            case VOID_WITH_USER_INPUT_WITH_TOKEN:
                // Uses the token from the last successful payment that carried one, or null if
                // none has.
                performVoid(flowHandler, flowData, this.token);
                break;
            // Runs the STAN, approval-code and original-type dialogs in that order before sending.
            case EXTERNAL_VOID:
                performExternalVoid(flowHandler, flowData);
                break;
            case ABORT:
                flowHandler.startAbort(externalTerminal());
                break;
            case SILENT_ABORT:
                flowHandler.silentAbort(externalTerminal());
                break;
            case ABORT_ON_NEW_CONNECTION:
                flowHandler.startAbortOnNewConnection(externalTerminal());
                break;
            case REPEAT_LAST_MESSAGE:
                flowHandler.startRepeatLastMessage(externalTerminal());
                break;
            case REPEAT_LAST_SERVICE_MESSAGE:
                flowHandler.startRepeatLastServiceMessage(externalTerminal());
                break;
            case RETRIEVE_LAST_TICKET:
                flowHandler.startRetrieveLastTicket(externalTerminal());
                break;
            case STATUS:
                flowHandler.startStatus(externalTerminal());
                break;
            case TICKET_PERIOD_CLOSING:
                flowHandler.ticketReprintPeriodClosing(externalTerminal());
                break;
            case PERIOD_CLOSING:
                flowHandler.performPeriodClosing(externalTerminal());
                break;
            case TRANSACTION_OVERVIEW:
                flowHandler.getTransactionOverview(externalTerminal().shiftNumber(shiftNumber));
                break;
            case INITIALISATION:
                flowHandler.startInitialisation(externalTerminal());
                break;
            case CARD_READER_STATUS:
                flowHandler.startCardReaderStatus(externalTerminal());
                break;
            case CARD_READ:
                flowHandler.startCardRead(externalTerminal(), flowData.getAmount());
                break;
            case CARD_READ_SECURE_ID:
                flowHandler.startCardReadSecureID(externalTerminal(), flowData.getAmount());
                break;
            case PAYMENT_AFTER_CARD_READ:
                flowHandler.startPaymentAfterCardRead(externalTerminal(), Payment.Type.SALE, flowData.getAmount());
                break;
            case TERMINAL_MENU:
                flowHandler.showTerminalMenu(externalTerminal());
                break;
            case CARD_RESERVATION:
                flowHandler.startCardReservation(externalTerminal(), Payment.Type.RESERVATION, flowData.getAmount());
                break;
            case SALE_AFTER_RESERVATION:
                // approvalCode comes from the last successful payment or a dialog. With none set,
                // null is sent.
                flowHandler.startSaleAfterReservation(externalTerminal(), Payment.Type.SALE, flowData.getAmount(), this.approvalCode, null);
                break;
            case SALE_AFTER_RESERVATION_NO_CARD:
                // Same as the case above but also sends the stored token, which may be null.
                flowHandler.startSaleAfterReservation(externalTerminal(), Payment.Type.SALE, flowData.getAmount(), this.approvalCode, this.token);
                break;
            case RESERVATION_ADJUSTMENT:
                flowHandler.startReservationAdjustment(externalTerminal(), Payment.Type.RESERVATION, flowData.getAmount(), this.approvalCode);
                break;
            case RESERVATION_ADJUSTMENT_WITHOUT_CARD:
                flowHandler.startReservationAdjustmentNoCardPresent(externalTerminal(), Payment.Type.RESERVATION, flowData.getAmount(), this.approvalCode, this.token);
                break;
            case CALL_TMS:
                // Sends an empty string as the second argument.
                flowHandler.callTMS(externalTerminal(), "");
                break;
            case FACTORY_RESET:
                flowHandler.startFactoryReset(externalTerminal());
                break;
            case RESET_TO_FACTORY_SETTINGS:
                flowHandler.startResetToFactorySettings(externalTerminal());
                break;
            case SHOW_SERVICE_MENU:
                flowHandler.startServiceMenu(externalTerminal());
                break;
            case SHOW_OAM:
                flowHandler.oamServerApplications(externalTerminal());
                break;
            case DIAGNOSIS:
                flowHandler.startDiagnosis(externalTerminal(), TerminalOperationType.DIAGNOSIS);
                break;
            case EMV_DIAGNOSIS:
                flowHandler.startDiagnosis(externalTerminal(), TerminalOperationType.EMV_DIAGNOSIS);
                break;
            case CONFIGURATION_DIAGNOSIS:
                flowHandler.startDiagnosis(externalTerminal(), TerminalOperationType.CONFIGURATION_DIAGNOSIS);
                break;
            case CONFIG_DATA:
                flowHandler.startConfigDataRetrieval(externalTerminal(), TerminalAdministrationOperationType.CONFIG_DATA);
                break;
            case RECOVERY_VERIFICATION:
                // Uses previousPaymentId from the last PAYMENT, restored from state.json after a
                // restart.
                flowHandler.recoverPayment(externalTerminal(), this.previousPaymentId);
                break;
            case RECOVERY_VERIFICATION_TCP_COMM_ERROR:
                // Asks the terminal object to cut the previous connection before recovering the
                // same payment.
                flowHandler.recoverPayment(externalTerminal().cutPreviousConnection(true), this.previousPaymentId);
                break;
            case CARD_CIRCUITS:
                flowHandler.cardCircuits(externalTerminal());
                break;
            case AUTHORISATION_BY_VOICE:
                // Shows a dialog first and sends only when it is answered with text.
                showAuthorisationByVoiceDialog(flowHandler, flowData);
                break;
            case READ_CARD_UUID:
                flowHandler.startReadUID(externalTerminal());
                break;
            case FLEXO:
                flowHandler.flexo(externalTerminal());
                break;
            case TERMINAL_COMMAND_PPST: {
                // The reduced-tax amount is fixed at 5.55 EUR whatever currency the spinner shows;
                // only the total comes from the amount field.
                TerminalCommandRequest data = TerminalCommandRequest.builder()
                        .totalAmount(flowData.getAmount())
                        .reducedTaxAmount(Money.EUR(5.55)).build();
                flowHandler.terminalCommand(externalTerminal(), data, Agent.TAXFREE);
                break;
            }
            case TERMINAL_COMMAND_PPC: {
                // Prepaid card and serial number are fixed values; only the total comes from the
                // amount field.
                TerminalCommandRequest data = TerminalCommandRequest.builder()
                        .totalAmount(flowData.getAmount())
                        .prepaidCard("41")
                        .serialNumber("ABC1234567890")
                        .build();
                flowHandler.terminalCommand(externalTerminal(), data, Agent.MOBILE_PHONE_PREPAID);
                break;
            }
            case CHECK_PASSWORD_MANAGER: {
                // Asks for a password check at manager level.
                flowHandler.checkPassword(externalTerminal().passwordLevel(PasswordLevel.MANAGER));
                break;
            }
            case ELME_VERSION_INFO:
                flowHandler.elmeVersionInfo(externalTerminal());
                break;
            case AUTHORISE:
                // Unlike the other authorise and capture flows, this one shows no dialogs and
                // sends the stored transactionId and approvalCode as they are, including null.
                flowHandler.startPayment(externalTerminal(), buildAuthorizeAndCapturePayment(flowData, Payment.Type.PREAUTHORIZATION));
                break;
            case EXTENDED_AUTHORISATION:
                // EXTENDED_AUTHORISATION, CAPTURE and EXTENDED_CAPTURE all ask for the STAN and
                // approval code first, and differ only in the payment type they send.
                performAuthoriseOrCapture(flowHandler, flowData, Payment.Type.EXTENDED_PREAUTHORIZATION);
                break;
            case CAPTURE:
                performAuthoriseOrCapture(flowHandler, flowData, Payment.Type.FINANCIAL_ADVICE);
                break;
            case EXTENDED_CAPTURE:
                performAuthoriseOrCapture(flowHandler, flowData, Payment.Type.EXTENDED_FINANCIAL_ADVICE);
                break;
            case GIFT_CARD_BALANCE_INQUIRY:
                flowHandler.giftCardBalance(externalTerminal());
                break;
            case GIFT_CARD_ACTIVATION:
                flowHandler.giftCardActivation(externalTerminal(), flowData.getAmount());
                break;
            case ACTIVATE_TERMINAL:
                flowHandler.activateTerminal(externalTerminal());
                break;
            case STARTUP:
                flowHandler.startup(externalTerminal());
                break;
            case TOKEN:
                flowHandler.token(externalTerminal());
                break;
            case PAYMENT_WITH_TOKEN:
                // Sends the hashData stored from the last successful payment that had one, or
                // null.
                flowHandler.startRefundWithToken(externalTerminal(), Payment.Type.REFUND, flowData.getAmount(), this.hashData);
                break;
            case CARD_DETECTION_REQUEST:
                // Detects a card for the entered amount, asks for a token meant for tracking, and
                // includes a flexo reply.
                flowHandler.cardDetection(externalTerminal(), CardDetectionRequest.builder()
                        .amount(flowData.getAmount())
                        .includeFlexo(true)
                        .tokenPurpose(TokenPurpose.TRACKING)
                        .build());
                break;
            case ONLINE_AGENT_REQUEST:
                flowHandler.onlineAgent(externalTerminal(), OnlineAgentRequest.builder()
                        .flexoRequest(createDefaultFlexoRequest()).build());
                break;
            case LOGIN:
                flowHandler.login(externalTerminal());
                break;
            case ACCOUNT_VERIFICATION:{
                // Fixed list of card circuit names that are all marked as accepted for the
                // verification.
                List<String> cardCircuitCollection = List.of("GermanDebitEcCash", "GermanDebitELV", "GermanDebitOLV",
                        "Maestro", "Diners", "VISA", "Amex", "MasterCard", "JCB", "girocard", "girocardELV", "girocardOLV", "VPAY", "IKEAFamilyPlus");

                Payment verification = Payment.builder()
                        .type(Payment.Type.ACCOUNT_VERIFICATION)
                        .cardCircuitCollectionRequest(CardCircuitCollectionRequest.builder()
                                .cardCircuitState(CardCircuitStateType.ACCEPTED)
                                .cardCircuitCollection(cardCircuitCollection)
                                .build())
                        .cofrtf(getCOFRTF())
                        .build();
                flowHandler.accountVerification(externalTerminal(), verification);
                break;
            }
            case ELME_EXECUTE_CRON_JOBS:
                flowHandler.elmeExecuteCronJobs(externalTerminal());
                break;
            default:
                // Any flow without a case here is only written to the output.
                log("Method not supported");
        }
    }

    /**
     * Builds a fixed flexo script call for the Mifare service with two display lines and a success
     * beep. ONLINE_AGENT_REQUEST uses it.
     */
    private Flexo createDefaultFlexoRequest() {
        return Flexo.builder()
                .serviceName("Mifare")
                .scriptName("DISPLAY_AND_BEEP")
                .param(List.of(
                        Param.builder().name("line1").value("MiFare Contactless").build(),
                        Param.builder().name("line2").value("Transactie akkoord").build(),
                        Param.builder().name("beep").value("SuccessBeep").build()))
                .build();
    }

    /**
     * Shows one dialog for approval code and type, and sends the void from its dismiss listener.
     * The token is null for VOID_WITH_USER_INPUT and the stored token for the token variant.
     */
    private void performVoid(PaymentHandler flowHandler, ViewBasedFlowData flowData, String token) {
        // The dismiss listener fires on OK with an approval code. The void is only sent when both
        // approvalCode and a request type are set at that point.
        askVoidInput(di -> {
            if (approvalCode == null || originalTransactionRequestType == null) {
                finishFlow();
                return;
            }
            // The amount is read only after the dialog closes, so a change made meanwhile is used;
            // a blank field sends no amount.
            Money amount = flowData.hasAmount() ? flowData.getAmount() : null;
            flowHandler.startVoid(
                    externalTerminal(),
                    Payment.Type.VOID,
                    amount,
                    approvalCode, originalTransactionRequestType, token);
        });
    }
    /**
     * Runs the STAN dialog, then the approval-code dialog, then the original-type dialog;
     * activeFlow is EXTERNAL_VOID, so the second moves the listener to the third.
     */
    private void performExternalVoid(PaymentHandler flowHandler, ViewBasedFlowData flowData) {
        // The request is built from the amount after the dialogs; a missing amount fails here,
        // before them, and onStartClicked ends the flow.
        flowData.getAmount();
        askStanAndApprovalCode(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Needs all three values. transactionId can also come from saved state and
                // approvalCode from an earlier flow, since neither is cleared.
                if (canPerformExternalVoid()) {
                    flowHandler.startExternalVoid(externalTerminal(), buildExternalVoidPayment(flowData));
                } else {
                    finishFlow();
                }
            }
        });
    }

    /**
     * Shares the STAN and approval-code dialogs with the external void. Here askApprovalCode keeps
     * the listener, so OK on the approval code sends at once.
     */
    private void performAuthoriseOrCapture(PaymentHandler flowHandler, ViewBasedFlowData flowData, Payment.Type eft) {
        // The request is built from the amount after the dialogs; a missing amount fails here,
        // before them, and onStartClicked ends the flow.
        flowData.getAmount();
        askStanAndApprovalCode(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Requires both transactionId and approvalCode; the original type is not needed
                // for these payment types.
                if (canPerformAuthorisationOrCapture()) {
                    flowHandler.startPayment(externalTerminal(), buildAuthorizeAndCapturePayment(flowData, eft));
                } else {
                    finishAuthorizationOrCapture();
                }
            }
        });
    }

    /**
     * First dialog of the chain. It has no dismiss listener itself: OK with text stores
     * transactionId and opens the approval-code dialog, which carries the caller's listener.
     */
    private void askStanAndApprovalCode(DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Transaction STAN");
        builder.setMessage("Please enter the STAN number of the transaction you want to authorize, capture or void");

        final EditText input = new EditText(this);
        // The keyboard offers digits with an optional sign and decimal point.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // An empty answer only shows a toast; no next dialog opens, so the listener never
            // runs.
            if (StringUtils.isNotEmpty(input.getText().toString())) {
                transactionId = input.getText().toString();
                this.dialog.dismiss();
                askApprovalCode(onDismissListener);
            } else {
                showEmptyInputMessage();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            this.dialog.dismiss();
            finishFlow();
        });
        // Posted to the UI thread, as the dialog must be shown from there.
        runOnUiThread(builder::show);
    }

    /**
     * Second dialog of the chain, showing the caller's dismiss listener. Whether closing it sends
     * the request depends on activeFlow and on which button is pressed.
     */
    private void askApprovalCode(DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The listener runs when OK closes this dialog with a code, unless a later dialog takes
        // it over.
        builder.setOnDismissListener(onDismissListener);
        // Only OK and Cancel close it: back or a touch outside would run the listener with
        // values left from an earlier flow.
        builder.setCancelable(false);
        builder.setTitle("Transaction approvalCode");
        builder.setMessage("Please enter the approvalCode of the transaction you want to authorize, capture or void");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            if (StringUtils.isNotEmpty(input.getText().toString())) {
                approvalCode = input.getText().toString();
                // For authorise and capture flows the code is stored and this dialog's self-close
                // runs the listener. For void flows the listener is moved to the type dialog, so
                // sending waits for that answer.
                if (!Flow.EXTERNAL_VOID.equals(activeFlow) && !Flow.VOID.equals(activeFlow)) {
                    this.dialog.dismiss();
                } else {
                    ((AlertDialog) dialog).setOnDismissListener(null);
                    askOriginalTransactionType(onDismissListener);
                }
            } else {
                // Without a code nothing is sent, also when one is left from an earlier flow.
                ((AlertDialog) dialog).setOnDismissListener(null);
                showEmptyInputMessage();
                finishFlow();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Cancel sends nothing, so closing this dialog must not run the caller's listener.
            ((AlertDialog) dialog).setOnDismissListener(null);
            this.dialog.dismiss();
            finishFlow();
        });
        runOnUiThread(builder::show);
    }

    /**
     * Collects the approval code and the original type in one dialog. Closing it after a valid OK
     * runs the listener that sends the void.
     */
    private void askVoidInput(DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnDismissListener(onDismissListener);
        builder.setCancelable(false);
        builder.setTitle("Original Transaction info");
        builder.setMessage("Please enter the approvalCode and original transaction type of the transaction you want to void(cancel)");

        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(20, 10, 20, 10);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText approvalCodeEditText = new EditText(this);
        approvalCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        approvalCodeEditText.setHint("approvalCode");
        layout.addView(approvalCodeEditText);

        // The spinner lists every RequestType constant, shown by its toString.
        ArrayAdapter<RequestType> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, RequestType.values());
        final Spinner requestTypeSpinner = new Spinner(this);
        requestTypeSpinner.setAdapter(adapter);
        layout.addView(requestTypeSpinner);
        builder.setView(layout);

        builder.setPositiveButton("OK", (dialog, which) -> {
            if (StringUtils.isNotEmpty(approvalCodeEditText.getText().toString())) {
                approvalCode = approvalCodeEditText.getText().toString();
                // Optional.get throws if findByValue finds no match for the item's text, so every
                // RequestType's toString must be a value findByValue accepts.
                originalTransactionRequestType = RequestType.findByValue(requestTypeSpinner.getSelectedItem().toString()).get();
                this.dialog.dismiss();
            } else {
                ((AlertDialog) dialog).setOnDismissListener(null);
                showEmptyInputMessage();
                finishFlow();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Cancel sends nothing, so closing this dialog must not run the caller's listener.
            ((AlertDialog) dialog).setOnDismissListener(null);
            this.dialog.dismiss();
            finishFlow();
        });
        runOnUiThread(builder::show);
    }

    /**
     * Last dialog of the external-void chain. It takes over the caller's listener, so its OK sends
     * the void once the type is stored.
     */
    private void askOriginalTransactionType(DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnDismissListener(onDismissListener);
        builder.setCancelable(false);
        builder.setTitle("Transaction Type of the original transaction");
        builder.setMessage("Please enter the transaction type of the transaction you want to void");

        final Spinner input = new Spinner(this);
        // Entries come from the request_types string array. Each one must be a value
        // RequestType.findByValue accepts, or the get below throws.
        ArrayAdapter adapter = createSpinnerAdapter(this, R.array.request_types);
        input.setAdapter(adapter);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // Only an empty entry in the array fails this check; the toast shows, and the dialog
            // still closes with the previous type.
            if (StringUtils.isNotEmpty(input.getSelectedItem().toString())) {
                originalTransactionRequestType = RequestType.findByValue(input.getSelectedItem().toString()).get();
                this.dialog.dismiss();
            } else {
                showEmptyInputMessage();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            // Cancel sends nothing, so closing this dialog must not run the caller's listener.
            ((AlertDialog) dialog).setOnDismissListener(null);
            this.dialog.dismiss();
            finishFlow();
        });
        runOnUiThread(builder::show);
    }

    /**
     * Ends the flow and says why nothing was sent: no transaction id or approval code was at hand.
     */
    private void finishAuthorizationOrCapture() {
        finishFlow();
        Toast.makeText(this, "No previous transaction data available", Toast.LENGTH_LONG).show();
    }

    /**
     * True only when both values are set, whether from the dialogs, saved state or an earlier
     * payment.
     */
    private boolean canPerformAuthorisationOrCapture() {
        return transactionId != null && approvalCode != null;
    }

    /**
     * True only when all three values are set; otherwise the external-void listener ends the flow.
     */
    private boolean canPerformExternalVoid() {
        return transactionId != null && approvalCode != null && originalTransactionRequestType != null;
    }

    /**
     * OPI-NL is the fallback for any unknown dialect, and it is the only handler that gets the app
     * state. terminalType and opiFlowsArray use the same fallback, so keep all three in step.
     */
    private PaymentHandler flowHandler() {
        switch (opiDialect) {
            case OPI_NL:
                return new OpiNlFlowHandler(this, appState);
            case OPI_CH:
                return new OpiChFlowHandler(this);
            case OPI_DE:
                return new OpiDeFlowHandler(this);
            default:
                return new OpiNlFlowHandler(this, appState);
        }
    }

    /**
     * Asks for the value passed to authorisationByVoice, and sends the payment from the OK button
     * with the amount read again at that moment.
     */
    private void showAuthorisationByVoiceDialog(PaymentHandler flowHandler, ViewBasedFlowData flowData) {
        // The request is built from the amount after the dialogs; a missing amount fails here,
        // before them, and onStartClicked ends the flow.
        flowData.getAmount();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("VoiceReferralAID");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("OK", (dialog, which) -> {
            if (StringUtils.isNotEmpty(input.getText().toString())) {
                flowHandler.authorisationByVoice(externalTerminal(), Payment.Type.AUTHORISATION_BY_VOICE, flowData.getAmount(), input.getText().toString());
            } else {
                // An empty answer ends the flow without sending anything.
                this.dialog.cancel();
                finishFlow();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            this.dialog.cancel();
            finishFlow();
        });
        builder.show();
    }

    /**
     * Reads the widgets and fields on every call, so each getter returns current values rather
     * than a snapshot. For example, amount "12.50" with "EUR" selected gives Money of 12.50 EUR.
     */
    class ViewBasedFlowData implements FlowData {
        @Override
        public Money getAmount() {
            // Currency.getInstance throws IllegalArgumentException when the spinner text is not a
            // currency code it knows.
            return new Money(
                    new BigDecimal(amount.getText().toString()),
                    Currency.getInstance(currencySpinner.getSelectedItem().toString()));
        }

        @Override
        public boolean hasAmount() {
            // Blank text counts as no amount. For example, "  " gives false, so a void skips
            // getAmount, which would throw on it.
            return amount.getText().toString().trim().length() > 0;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public int getCompatibilityPort() {
            return compatibilityPort;
        }

        @Override
        public String getReceiptNumber() {
            return receiptNumber;
        }

        @Override
        public Integer getReferenceNumber() {
            return referenceNumber;
        }

        @Override
        public String getTransactionId() {
            // Turns an empty id into null, so the plain VOID flow sends null rather than "".
            if (transactionId == null || transactionId.isEmpty()) {
                return null;
            }
            return transactionId;
        }
    }

    /**
     * Builds a SALE from the entered amount, the stored receipt and reference numbers, the shop
     * location id and the protocol's COFRTF setting, any of which may be null.
     */
    private Payment buildPayment(ViewBasedFlowData flowData) {
        return Payment.builder()
                .type(Payment.Type.SALE)
                .amount(flowData.getAmount())
                .lastReceiptNumber(flowData.getReceiptNumber())
                .myCCVShopLocationId(this.myCCVShopLocationId)
                .referenceNumber(flowData.getReferenceNumber())
                .cofrtf(getCOFRTF())
                .build();
    }

    /**
     * Converts the name stored for the selected protocol. COFRTF.valueOf throws
     * IllegalArgumentException when the stored text names no constant, and null means none is
     * stored.
     */
    private COFRTF getCOFRTF() {
        String cofrtf = appState.getCOFRTF(appState.selectedOpiProtocol());
        return cofrtf != null ? COFRTF.valueOf(cofrtf) : null;
    }

    /**
     * Builds the payment for the authorise and capture flows. The type comes from the caller and
     * the transaction data from the fields as they are now.
     */
    private Payment buildAuthorizeAndCapturePayment(ViewBasedFlowData flowData, Payment.Type eft) {
        return Payment.builder()
                .type(eft)
                .amount(flowData.getAmount())
                .transactionId(this.transactionId)
                .approvalCode(this.approvalCode)
                .build();
    }

    /**
     * Builds the external void from the entered amount and the three values the dialog chain
     * collected, plus the shop location id.
     */
    private Payment buildExternalVoidPayment(ViewBasedFlowData flowData) {
        return Payment.builder()
                .type(Payment.Type.VOID)
                .amount(flowData.getAmount())
                .transactionId(this.transactionId)
                .approvalCode(this.approvalCode)
                .originalTransactionRequestType(this.originalTransactionRequestType)
                .myCCVShopLocationId(this.myCCVShopLocationId)
                .build();
    }

    /**
     * Builds one printer request with two fixed lines of extra receipt text.
     */
    private List<AdditionalReceiptTextRequest> additionalReceiptTextRequest() {
        List<String> text = new ArrayList<>();
        text.add("Welcome To My shop");
        text.add("Thank You For Coming");
        List<AdditionalReceiptTextRequest> additionalReceiptTextRequest = new ArrayList<>();
        AdditionalReceiptTextRequest request = new AdditionalReceiptTextRequest(ReceiptDeviceTarget.PRINTER, text);
        additionalReceiptTextRequest.add(request);
        return additionalReceiptTextRequest;
    }

    /**
     * Built anew on each call from the fields refreshDisplayedSettings set. Dual socket also sends
     * the compatibility port; single socket sends only the main port.
     */
    private ExternalTerminal externalTerminal() {
        ExternalTerminal.TerminalType terminalType = terminalType();
        if (!isSingleSocketSelected) {
            return ExternalTerminal.builder()
                    .ipAddress(hostname)
                    .port(port)
                    .compatibilityPort(compatibilityPort)
                    .socketMode(ExternalTerminal.SocketMode.DUAL_SOCKET)
                    .terminalType(terminalType)
                    .workstationId("MAPI WORKSTATION")
                    .languageCode(LanguageCode.EN)
                    .requestToken(true)
                    .eaaMode(EaaSettingsController.eaaMode(appState, opiDialect))
                    .build();
        } else {
            return ExternalTerminal.builder()
                    .ipAddress(hostname)
                    .port(port)
                    .socketMode(ExternalTerminal.SocketMode.SINGLE_SOCKET)
                    .terminalType(terminalType)
                    .workstationId("MAPI WORKSTATION")
                    .languageCode(LanguageCode.EN)
                    .requestToken(true)
                    .eaaMode(EaaSettingsController.eaaMode(appState, opiDialect))
                    .build();
        }
    }

    /**
     * Maps the dialect key to the terminal type, with the same OPI-NL fallback as flowHandler.
     */
    private ExternalTerminal.TerminalType terminalType() {
        switch (opiDialect) {
            case OPI_DE:
                return ExternalTerminal.TerminalType.OPI_DE;
            case OPI_CH:
                return ExternalTerminal.TerminalType.OPI_CH;
            case OPI_NL:
                return ExternalTerminal.TerminalType.OPI_NL;
            default:
                return ExternalTerminal.TerminalType.OPI_NL;
        }
    }

    /**
     * cardUID only prints, while success and error also end the flow, so the UID may arrive before
     * the final result.
     */
    @Override
    public TokenDelegate createTokenDelegate(String tag) {
        return new TokenDelegate() {
            @Override
            public void cardUID(String cardUUID) {
                resultFieldFormatter.print("CardUUID: " + cardUUID);
            }

            @Override
            public void onTokenSuccess(TokenResult tokenResult) {
                resultFieldFormatter.print(tokenResult.toString());
                finishFlow();
            }

            @Override
            public void onError(Error error) {
                log("[TokenService] OnTokenError " + error.toString());
                finishFlow();
            }
        };
    }

    /**
     * Each final outcome (failure, success or error) prints and ends the flow. Terminal output
     * lines are only logged.
     */
    @Override
    public CardReadDelegate createCardReadDelegate(String tag) {
        return new CardReadDelegate() {
            @Override
            public void onFailure(ResultState resultState) {
                log("Card Read failure: " + resultState);
                resultFieldFormatter.printResultState(resultState);
                finishFlow();
            }

            @Override
            public void onSuccess(CardReadResult cardReadResult) {
                log("Success: " + cardReadResult);
                resultFieldFormatter.print(cardReadResult.toString());
                finishFlow();
            }

            @Override
            public void onError(Error error) {
                log("Card Read Error: " + error);
                resultFieldFormatter.printError(error.mapiError());
                finishFlow();
            }

            @Override
            public void showTerminalOutputLines(List<TextLine> terminalOutputLines) {
                log("showTerminalOutputLines: " + terminalOutputLines);
            }
        };
    }

    /**
     * The tag passed in prefixes every log line, so output from different requests can be told
     * apart.
     */
    @Override
    public PaymentDelegate createPaymentDelegate(String tag) {
        return new PaymentDelegate() {
            @Override
            public void showTerminalOutputLines(List<TextLine> lines) {
                // Each line is logged with the tag and then printed again as ticket lines.
                for (TextLine line : lines) {
                    log(String.format("[ %s ]: Terminal output: %s", tag, line));
                }
                resultFieldFormatter.printTicketLines(lines);
            }   

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt receipt) {
                log("[ " + tag + " ] : Print merchant receipt and signature");
                resultFieldFormatter.printTicket(receipt.plainTextLines());
            }

            @Override
            public void eReceipt(EReceiptRequest eReceiptRequest) {
                log("[ " + tag + " ] : Print eReceipt");
                log(eReceiptRequest.toString());
            }

            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt receipt) {
                log("[ " + tag + " ] : Print customer receipt and signature");
                resultFieldFormatter.printTicket(receipt.plainTextLines());
            }

            @Override
            public void printDccOffer(PaymentReceipt receipt) {
                log("[ " + tag + " ] : Print DCC Offer");
                resultFieldFormatter.printTicket(receipt.plainTextLines());
            }

            @Override
            public void onPaymentSuccess(PaymentResult paymentResult) {
                log("[ " + tag + " ]: success");
                resultFieldFormatter.printResult(paymentResult);
                // Only non-empty values replace stored ones, so a result without a token, hashData
                // or approval code keeps the earlier value for later flows.
                if (StringUtils.isNotEmpty(paymentResult.token())) {
                    token = paymentResult.token();
                }
                if (StringUtils.isNotEmpty(paymentResult.hashData())) {
                    hashData = paymentResult.hashData();
                }
                if (StringUtils.isNotEmpty(paymentResult.approvalCode())) {
                    approvalCode = paymentResult.approvalCode();
                }
                finishFlow();
            }

            @Override
            public void onError(Error error) {
                log("[ " + tag + " ]: " + error.mapiError().description());
                // The error code is printed only when the error carries a result.
                if (error.result() != null) {
                    resultFieldFormatter.print("ErrorCode: " + error.result().errorCode());
                }
                resultFieldFormatter.printResult(error.result());
                finishFlow();
                // The flow has already ended, so Yes in the reprint dialog can start
                // RETRIEVE_LAST_TICKET at once through startFlow.
                if (error.result() != null && error.result().resultState().equals(ResultState.PRINT_LAST_TICKET)) {
                    showReprintTicketDialog();
                }
            }

            @Override
            public void drawCustomerSignature(CustomerSignatureCallback callback) {
                log("[ " + tag + " ]: Draw customer signature");
                // Replies at once with a fixed 100-byte array; no drawing is collected.
                byte[] bytes = new byte[100];
                callback.signature(bytes);
            }

            @Override
            public void askCustomerSignature(SignatureDelegate.SignatureAsked signatureAsked) {
                log("[ " + tag + " ]: Ask Customer Signature");
                // The dialog only informs the user; the library is told straight away, without
                // waiting for Ok.
                showSignatureIdentificationDialog("Ask Customer Signature");
                signatureAsked.signatureAsked();
            }

            @Override
            public void inputCommand(List<String> outputLines, String command, int commandId, InputCommandCallback callback) {
                // Only prints the command; the callback is never answered here.
                System.out.println(command);
            }

            @Override
            public void askCashierInput(CashierInput input, InputCallback callback) {
                String command = input.commandRequest().command();
                CashierInputCallback cashierInputCallback;
                // Answers cashier prompts without asking anyone: GetConfirmation gets true,
                // GetDecimals 25, GetChar a fixed text. Any other command throws
                // IllegalStateException.
                switch (command) {
                    case "GetConfirmation":
                        cashierInputCallback = CashierInputCallback.builder()
                                .booleanCommand(true)
                                .build();
                        break;
                    case "GetDecimals":
                        cashierInputCallback = CashierInputCallback.builder()
                                .numberCommand(25)
                                .build();
                        break;
                    case "GetChar":
                        cashierInputCallback = CashierInputCallback.builder()
                                .charCommand("test merchant reference")
                                .build();
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + input.commandRequest().command());
                }
                callback.passInput(cashierInputCallback);
            }

            @Override
            public void printJournalReceipt(PaymentReceipt receipt) {
                log("[ " + tag + " ]: Print journal receipt ");
                resultFieldFormatter.printTicket(receipt.plainTextLines());
            }

            @Override
            public void storeEJournal(String ejournal) {
                log("[ " + tag + " ]: Store E-journal " + ejournal);
            }

            @Override
            public void askCustomerIdentification(Callback callback) {
                log("[ " + tag + " ]: Ask customer identification");
                showSignatureIdentificationDialog("Ask Customer Identification");
                callback.proceed();
            }

            @Override
            public void askCustomerSignature(Callback callback) {
                log("[ " + tag + " ]: Ask customer signature");
                showSignatureIdentificationDialog("Ask Customer Signature");
                callback.proceed();
            }

            @Override
            public void askMerchantSignature(Callback callback) {
                log("[ " + tag + " ]: Ask merchant signature");
                showSignatureIdentificationDialog("Ask Merchant Signature");
                callback.proceed();
            }

            @Override
            public void showOnCustomerDisplay(MainTextRequest mainTextRequest, DisplayTextRequest displayTextRequest) {
                System.out.println("customerDisplay");
                if (mainTextRequest != null) {
                    log(String.format("[ %s ]: Customer Display MainText: %s", tag, mainTextRequest.text()));
                }
                if (displayTextRequest != null) {
                    log(String.format("[ %s ]: Customer Display SubText: %s", tag, displayTextRequest.text()));
                }
            }

            @Override
            public void onDeliverGoodsOrServices(DeliveryBoxCallback callback) {
                // Reports delivery as set by the last PAYMENT_DELIVERED or PAYMENT_NOT_DELIVERED
                // flow.
                callback.proceed(deliveryBoxGoodsDelivered);
            }

        };
    }

    /**
     * Shown after a payment error whose state is PRINT_LAST_TICKET. Only Yes or No closes it, and
     * Yes starts the last-ticket flow.
     */
    private void showReprintTicketDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Reprint Last Ticket")
                .setTitle("Reprint Last Ticket")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AttendedTerminalActivity.this.startFlow(Flow.RETRIEVE_LAST_TICKET);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle("Reprint Last Tickets");
        alert.show();
    }

    /**
     * Informs the user only. setCancelable(false) means only Ok closes it, and alert.setTitle
     * replaces the builder's title with a fixed one.
     */
    private void showSignatureIdentificationDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setTitle(text)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle("Signature and/or Identification");
        alert.show();
    }

    /**
     * Success and error are both just logged and end the flow.
     */
    @Override
    public CardReaderStatusDelegate createCardReaderStatusDelegate(String tag) {
        return new CardReaderStatusDelegate() {
            @Override
            public void onError(Error error) {
                log("[ " + tag + " ]: error: " + error);
                finishFlow();
            }

            @Override
            public void onSuccess(CardReaderResult result) {
                log("[ " + tag + " ]: success: " + result);
                finishFlow();
            }
        };
    }

    /**
     * Unlike the payment delegate, this one asks the user: cashier input and input commands open
     * dialogs whose answers go back on new threads.
     */
    @Override
    public TerminalDelegate createPaymentAdministrationDelegate(String tag) {
        return new TerminalDelegate() {
            @Override
            public void printJournalReceipt(PaymentReceipt journalReceipt) {
                resultFieldFormatter.print("[ " + tag + " ]: Journal receipt");
                resultFieldFormatter.printTicket(journalReceipt.plainTextLines());
            }

            @Override
            public void storeEJournal(String eJournal) {
                resultFieldFormatter.print("[ " + tag + " ]: Store e-journal" + eJournal);
            }

            @Override
            public void showTerminalOutputLines(List<TextLine> lines) {
                for (TextLine line : lines) {
                    log(String.format("[ %s ]: Terminal output: %s", tag, line));
                }
                resultFieldFormatter.printTicketLines(lines);
            }

            @Override
            public void configData(ConfigData paymentConfigData) {
                resultFieldFormatter.print("[ " + tag + " ]: config data: " + paymentConfigData);
            }

            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult paymentAdministrationResult) {
                resultFieldFormatter.print("[ " + tag + " ]: success");
                resultFieldFormatter.printResult(paymentAdministrationResult);
                finishFlow();
            }

            @Override
            public void onError(Error error) {
                resultFieldFormatter.print("[ " + tag + " ]: error: " + error.mapiError().description());
                resultFieldFormatter.printResult(error.result());
                finishFlow();
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt merchantReceipt) {
                log("[ " + tag + " ]: Print Merchant Receipt");
                resultFieldFormatter.printTicket(merchantReceipt.plainTextLines());
            }

            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt customerReceipt) {
                log("[ " + tag + " ]: Print Customer Receipt");
                // Logo and barcode are optional, and each is printed only when present.
                if (customerReceipt.getLogo() != null) {
                    resultFieldFormatter.print(customerReceipt.getLogo().getBitmap());
                    resultFieldFormatter.print(customerReceipt.getLogo().getName());
                }
                if (customerReceipt.getBarcode() != null) {
                    resultFieldFormatter.print(customerReceipt.getBarcode().type());
                    resultFieldFormatter.print(customerReceipt.getBarcode().nr());
                    resultFieldFormatter.print(customerReceipt.getBarcode().bitmap());
                }
                resultFieldFormatter.printTicket(customerReceipt.plainTextLines());
            }

            @Override
            public void askCashierInput(CashierInput request, InputCallback callback) {
                askInput(request, callback);
            }

            @Override
            public void inputCommand(List<String> outputLines, String command, int commandId, InputCommandCallback callback) {
                askInputDE(outputLines, command, commandId, callback);
            }

            @Override
            public void eReceipt(EReceiptRequest eReceiptRequest) {
                resultFieldFormatter.print("[ " + tag + " ] : Print eReceipt");
                resultFieldFormatter.print(eReceiptRequest.toString());
            }

            @Override
            public void cardUID(String cardUUID) {
                resultFieldFormatter.print("CardUUID: " + cardUUID);
            }
        };
    }

    /**
     * Shows the request as a dialog and passes the answer to askInputPositiveButton or
     * askInputNegativeButton. getInputType decides whether a text field is shown.
     */
    private void askInput(CashierInput request, InputCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int inputType = getInputType(request);

        // For a menu the first output line is the title and the rest become the message. For
        // example, lines "Menu", (1, "Sale"), (2, "Refund") give title "Menu" and message "1
        // Sale\n2 Refund\n".
        if (request.commandRequest().command().equals("GetMenu")) {
            TextLine title = request.outputLines().remove(0);
            builder.setTitle(title.getText());
            builder.setMessage(request.outputLines().stream().map(line -> line.getMenuItem() + " " + line.getText() + "\n").collect(Collectors.joining()));
        } else {
            builder.setTitle("Get Input");
            builder.setMessage(request.output());
        }

        final EditText input = new EditText(this);
        // A zero type (GetConfirmation) shows no field; OK and Cancel alone answer yes or no.
        if (inputType != 0) {
            input.setInputType(inputType);
            builder.setView(input);
        }
        builder.setPositiveButton("OK", (dialog, which) -> askInputPositiveButton(request, callback, input));
        builder.setNegativeButton("Cancel", (dialog, which) -> askInputNegativeButton(request, callback));
        runOnUiThread(builder::show);
    }

    /**
     * Numeric keyboard for GetAmount, GetMenu and GetDecimals, zero (no field) for
     * GetConfirmation, and text for anything else.
     */
    private int getInputType(CashierInput request) {
        int inputType;
        switch (request.commandRequest().command()) {
            case "GetAmount":
                // Fall through
            case "GetMenu":
                // Fall through
            case "GetDecimals":
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case "GetConfirmation":
                inputType = 0;
                break;
            default:
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
        }
        return inputType;
    }

    /**
     * Same mapping as getInputType but without a GetAmount case, which falls to text. The message
     * is the output lines' toString.
     */
    private void askInputDE(List<String> outputLines, String command, int commandId, InputCommandCallback callback) {
        int inputType;
        switch (command) {
            case "GetMenu":
                // Fall through
            case "GetDecimals":
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case "GetConfirmation":
                inputType = 0;
                break;
            default:
                inputType = InputType.TYPE_CLASS_TEXT;
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("User Input");

        final EditText input = new EditText(this);
        if (inputType != 0) {
            input.setInputType(inputType);
            builder.setView(input);
        }
        builder.setMessage(outputLines.toString());
        builder.setPositiveButton("OK", (dialog, which) -> askInputDEPositiveButton(command, callback, input.getText().toString()));
        builder.setNegativeButton("Cancel", (dialog, which) -> askInputDENegativeButton(command, callback));
        runOnUiThread(builder::show);
    }

    /**
     * Replies on a new thread, off the UI thread. GetConfirmation always answers "Y". Any other
     * empty answer ends the flow without calling the callback.
     */
    private void askInputDEPositiveButton(String command, InputCommandCallback callback, String input) {
        if (command.equals("GetConfirmation")) {
            new Thread(() -> callback.input("Y")).start();
        } else if (StringUtils.isNotEmpty(input)) {
            new Thread(() -> callback.input(input)).start();
        } else {
            dialog.cancel();
            finishFlow();
        }
    }

    /**
     * Cancel answers "N" to a confirmation; for any other command it ends the flow without
     * answering.
     */
    private void askInputDENegativeButton(String command, InputCommandCallback callback) {
        if (command.equals("GetConfirmation")) {
            new Thread(() -> callback.input("N")).start();
        } else {
            dialog.cancel();
            finishFlow();
        }
    }

    /**
     * GetChar and GetMenu abort the request and GetConfirmation answers false, each on a reply
     * thread. Any other command ends the flow with no thread, so the start below does nothing.
     */
    private void askInputNegativeButton(CashierInput request, InputCallback callback) {
        switch (request.commandRequest().command()) {
            case "GetChar":
                // Fall through
            case "GetMenu":
                askMerchantInputThread = new Thread(() -> callback.abort());
                dialog.dismiss();
                break;
            case "GetConfirmation":
                askMerchantInputThread = new Thread(() -> callback.passInput(CashierInputCallback.builder().booleanCommand(false).build()));
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                finishFlow();
        }
        startAskMerchantInputThread();
    }

    private void askInputPositiveButton(CashierInput request, InputCallback callback, EditText input) {
        switch (request.commandRequest().command()) {
            case "GetAmount":
                // Checked here, on the UI thread: the reply thread sends the amount in cents.
                if (input.getText().toString().matches("-?\\d{1,7}(\\.\\d{0,2})?")) {
                    // For example, "12.5" becomes 12.50, whose unscaled value is 1250. The largest
                    // accepted text, 9999999.99, gives 999999999, which fits an int.
                    askMerchantInputThread = new Thread(() -> callback.passInput(CashierInputCallback.builder().numberCommand(new BigDecimal(input.getText().toString()).setScale(2).unscaledValue().intValue()).build()));
                    dialog.dismiss();
                } else {
                    Toast.makeText(this, "Please enter an amount", Toast.LENGTH_LONG).show();
                }
                break;
            case "GetDecimals":
                // Fall through
            case "GetMenu":
                // The text must be a whole number, checked here: on the new thread Integer.valueOf
                // would reject "1.5" with NumberFormatException.
                if (input.getText().toString().matches("-?\\d{1,9}")) {
                    // Up to nine digits keeps the value within int range: 999999999 is below
                    // 2147483647.
                    askMerchantInputThread = new Thread(() -> callback.passInput(CashierInputCallback.builder().numberCommand(Integer.valueOf(input.getText().toString())).build()));
                    dialog.dismiss();
                } else {
                    Toast.makeText(this, "Please enter a whole number", Toast.LENGTH_LONG).show();
                }
                break;
            case "GetConfirmation":
                // Confirms without reading the field, since a confirmation shows none.
                askMerchantInputThread = new Thread(() -> callback.passInput(CashierInputCallback.builder().booleanCommand(true).build()));
                dialog.dismiss();
                break;
            default:
                // Any other command sends the text as typed; an empty answer only shows a toast
                // and builds no thread.
                if (StringUtils.isNotEmpty(input.getText().toString())) {
                    askMerchantInputThread = new Thread(() -> callback.passInput(CashierInputCallback.builder().charCommand(input.getText().toString()).build()));
                    dialog.dismiss();
                } else {
                    showEmptyInputMessage();
                }
        }
        startAskMerchantInputThread();
    }

    /**
     * Starts the reply thread built by the button handler, if one was built.
     */
    private void startAskMerchantInputThread() {
        try {
            if (askMerchantInputThread != null) {
                askMerchantInputThread.start();
            }
        } finally {
            if (askMerchantInputThread != null) {
                if (askMerchantInputThread.isAlive()) {
                    askMerchantInputThread.interrupt();
                }
            }
            // A thread starts once: an answer that makes none must not restart the last one.
            askMerchantInputThread = null;
        }
    }

    private void showEmptyInputMessage() {
        Toast.makeText(this, "Input is empty", Toast.LENGTH_LONG).show();
    }

    /**
     * Clears activeFlow so start works again and shows the flow picker in place of the abort
     * buttons. Shared values such as approvalCode, token and transactionId are kept.
     */
    private void finishFlow() {
        this.activeFlow = null;
        this.abortButtonLayout.setVisibility(View.GONE);
        this.opiFlowLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Skips output before the view exists, and otherwise posts the append to the UI thread so
     * delegates can log from any thread.
     */
    private void log(final String line) {
        if (resultTextField != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultTextField.append(String.format("%s\n", line));
                }
            });
        }
    }

    /**
     * Sets the adapter on the spinner found in onCreate and returns that same spinner.
     */
    private Spinner initCurrencyButton() {
        ArrayAdapter adapter = createSpinnerAdapter(this, R.array.currencies);
        currencySpinner.setAdapter(adapter);
        return currencySpinner;
    }

    /**
     * Builds a spinner adapter from a string array resource, with separate layouts for the closed
     * spinner and its drop-down.
     */
    private ArrayAdapter<CharSequence> createSpinnerAdapter(AttendedTerminalActivity attendedTerminalActivity, int array) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(attendedTerminalActivity, array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Builds a new sheet on each call, with one button per flow name of the current dialect. The
     * chosen text becomes selectedOpiFlow and the start button's label; the sheet is kept in
     * dialog, which other handlers also dismiss or cancel.
     */
    public void showOpiFlowOptions() {
        View bottomSheetView = this.getLayoutInflater().inflate(R.layout.lo_bottomsheets_content, null);
        LinearLayout flowButtonsLayout = bottomSheetView.findViewById(R.id.lnrlyot_bottomsheets);

        for (String buttonText : getResources().getStringArray(opiFlowsArray())) {

            Button button = new Button(this);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedOpiFlow = ((Button) view).getText().toString();
                    startButton.setText(selectedOpiFlow);
                    dialog.dismiss();
                }
            });
            flowButtonsLayout.addView(button);
        }

        dialog = new BottomSheetDialog(this);
        dialog.setContentView(bottomSheetView);
        dialog.show();
    }

    /**
     * Uses the same OPI-NL fallback as flowHandler, so the names shown match flows that handler
     * gets.
     */
    private int opiFlowsArray() {
        switch (opiDialect) {
            case OPI_DE:
                return R.array.flows_array_opi_de;
            case OPI_CH:
                return R.array.flows_array_opi_ch;
            case OPI_NL:
                return R.array.flows_array_opi_nl;
            default:
                return R.array.flows_array_opi_nl;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Settings and certification tests open their own activities; coming back runs onStart, which
     * reloads state.json.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, AttendedSettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_clear_output) {
            this.resultTextField.setText("");
            return true;
        } else if (id == R.id.action_certification_test_url) {
            Intent intent = new Intent(this, AttendedCertificationTestsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the current payment id, amount and currency under the selected protocol, then writes
     * the whole state as JSON to the private file state.json. Each call replaces the file; an
     * IOException is only logged.
     */
    private void saveNewAppState() {
        try {
            String selectedOpiProtocol = appState.selectedOpiProtocol();
            appState.setPreviousPaymentId(selectedOpiProtocol, previousPaymentId);
            appState.setAmount(selectedOpiProtocol, amount.getText().toString());
            appState.setCurrency(selectedOpiProtocol, currencySpinner.getSelectedItem().toString());
            String json = new Gson().toJson(appState);
            FileOutputStream outputStream = getApplicationContext().openFileOutput("state.json", Context.MODE_PRIVATE);
            // getBytes uses the platform charset, the same one loadLastAppState uses to turn the
            // bytes back into a string.
            outputStream.write(json.getBytes());
            outputStream.close();
        } catch (IOException e) {
            Log.e("AttendedTerminalActivity", "Failed to save app state: " + e.getLocalizedMessage());
        }
    }

    /**
     * A missing file makes FileInputStream throw FileNotFoundException, an IOException, so the
     * first run starts from a fresh MapiDemoState.
     */
    private void loadLastAppState() {
        String appStateJson;
        try {
            File file = getApplicationContext().getFileStreamPath("state.json");
            // Sizes the buffer to the whole file so one read can take it all.
            byte[] bytes = new byte[(int) file.length()];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(bytes, 0, bytes.length);
            bis.close();
            appStateJson = new String(bytes);
        } catch (IOException e) {
            Log.e("AttendedTerminalActivity", "Unable to read previous app state");
            appStateJson = null;
        }

        if (appStateJson != null) {
            appState = new Gson().fromJson(appStateJson, MapiDemoState.class);
        } else {
            appState = new MapiDemoState();
        }
    }

    /**
     * Copies the selected protocol's saved settings into the fields and widgets that
     * externalTerminal, flowHandler and the flow data read. The stored port and compatibility port
     * must be decimal text, or Integer.parseInt throws NumberFormatException.
     */
    private void refreshDisplayedSettings() {
        this.previousPaymentId = appState.getPreviousPaymentId(appState.selectedOpiProtocol());
        this.isSingleSocketSelected = appState.isSingleSocket(appState.selectedOpiProtocol());
        this.opiDialect = appState.selectedOpiProtocol();
        this.hostname = appState.getHostname(appState.selectedOpiProtocol());
        this.port = Integer.parseInt(appState.getPort(appState.selectedOpiProtocol()));
        this.compatibilityPort = Integer.parseInt(appState.getCompatibilityPort(appState.selectedOpiProtocol()));
        this.receiptNumber = appState.getReceiptNumber(appState.selectedOpiProtocol());
        this.referenceNumber = appState.getReferenceNumber(appState.selectedOpiProtocol());
        this.transactionId = appState.getTransactionId(appState.selectedOpiProtocol());
        ArrayAdapter adapter = (ArrayAdapter) this.currencySpinner.getAdapter();
        // Selects the saved currency by finding its position in the adapter initCurrencyButton
        // set.
        this.currencySpinner.setSelection(adapter.getPosition(appState.getCurrency(appState.selectedOpiProtocol())));
        this.amount.setText(appState.getAmount(appState.selectedOpiProtocol()));
        this.myCCVShopLocationId = appState.getMyCCVShopLocationId(appState.selectedOpiProtocol());
    }
}
