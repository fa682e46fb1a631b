/*
 * Demonstrates an unattended self-service payment flow, where every button runs one terminal
 * action over one of two transports. When restApi is false, the action goes through the SDK: the
 * ExternalTerminal in sdkTerminal is passed to PaymentApi, TerminalApi or TokenApi, and delegate
 * callbacks receive the results. When restApi is true, the action goes as a Retrofit request built
 * around restTerminal, and a display-message poll runs while it is pending. Shared fields chain
 * the steps together: card detection feeds the payment reference, pre-authorisation feeds
 * financial advice or cancellation, and the last payment id feeds recovery. onCreate and onStart
 * must have loaded settings, built the terminal and created the output formatter before any click.
 */
package demo.mapi.ccv.eu.mapi_demo.activities.unattended;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import demo.mapi.ccv.eu.mapi_demo.AndroidLogger;
import demo.mapi.ccv.eu.mapi_demo.MapiDemoState;
import demo.mapi.ccv.eu.mapi_demo.R;
import demo.mapi.ccv.eu.mapi_demo.formatters.OutputFormatter;
import demo.mapi.ccv.eu.mapi_demo.settings.EaaSettingsController;

import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.api.PaymentApi;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.TokenApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.FinancialAdviceCancellationReasonCode;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.request.TokenPurpose;
import eu.elnerex.mapi.core.api.request.TunnelRequest;
import eu.elnerex.mapi.core.api.response.CardSlotNo;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.GermanEichrecht;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptTextPlacement;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalDisplayText;
import eu.elnerex.mapi.core.terminal.TerminalDisplayTextWindow;
import eu.elnerex.mapi.core.util.Id;
import eu.elnerex.pi_api.RestClientProvider;
import eu.elnerex.pi_api.domain.DisplayMessage;
import eu.elnerex.pi_api.domain.EReceipt;
import eu.elnerex.pi_api.domain.PaymentRequest;
import eu.elnerex.pi_api.domain.PaymentResponse;
import eu.elnerex.pi_api.domain.Terminal;
import eu.elnerex.pi_api.domain.TerminalRequest;
import eu.elnerex.pi_api.domain.TerminalResponse;
import eu.elnerex.pi_api.domain.TokenRequest;
import eu.elnerex.pi_api.domain.TokenResponse;
import eu.elnerex.pi_api.domain.TokenType;
import eu.elnerex.pi_api.domain.UserAction;
import eu.elnerex.pi_api.retrofit.PaymentRestService;
import eu.elnerex.pi_api.retrofit.TerminalRestService;
import eu.elnerex.pi_api.retrofit.TokenRestService;
import eu.elnerex.pi_api.service.PaymentService;
import eu.elnerex.pi_api.service.PaymentServiceImp;
import eu.elnerex.pi_api.service.TerminalService;
import eu.elnerex.pi_api.service.TerminalServiceImp;
import eu.elnerex.pi_api.service.TokenService;
import eu.elnerex.pi_api.service.TokenServiceImp;

import java.util.stream.Stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity holding all UI wiring, SDK delegates and REST callbacks for the unattended demo screen;
 * its fields carry results from one button's flow into the next.
 */
public class UnAttendedTerminalActivity extends AppCompatActivity {

    /**
     * Starts as an empty state so it is never null; loadLastAppState replaces it with the stored
     * copy on create and on every start.
     */
    private MapiDemoState appState = new MapiDemoState();
    /**
     * Every result, ticket and log line is appended here; log and the OutputFormatter both write
     * into it on the UI thread.
     */
    public TextView resultTextField;

    /**
     * Created lazily by initialisePaymentService and then reused for payment, pre-authorisation
     * and financial advice calls.
     */
    private PaymentApi paymentService;
    /**
     * Built in onStart from the stored hostname; the SDK calls receive it, sometimes after
     * shiftNumber or supportMifareCards is called on it.
     */
    public ExternalTerminal sdkTerminal;

    /**
     * Created lazily by initTerminalService; every SDK administration, abort and card detection
     * call goes through this single instance.
     */
    private TerminalApi terminalService;

    /**
     * Replaced whenever setupTokenDelegate or preAuthorisation runs; financialAdvice and
     * cardValidation send whichever delegate was stored last.
     */
    private TokenDelegate tokenDelegate;
    private TokenApi tokenService;
    /**
     * The three REST service wrappers are rebuilt together by updateRestClientServices from the
     * shared RestClientProvider.
     */
    TerminalService terminalRestService;
    PaymentService paymentRestService;
    TokenService tokenRestService;
    /**
     * Built by createRestTerminal and attached to every REST request as the target terminal
     * description.
     */
    public Terminal restTerminal;
    /**
     * Holds the pre-authorisation reference; it is set by the SDK pre-authorisation delegate or
     * parsed from a REST pre-authorisation response, then read by both financial advice paths and
     * by the REST cancellation.
     */
    private TokenResult tokenResult;

    /**
     * Copied from the stored "OPI-NL" hostname and used as the SDK terminal's IP address.
     */
    private String terminalIp;
    /**
     * The sale and capture amount taken from settings; minimumAmount and totalAmount below also
     * come from settings and are used for pre-authorisation and card tokens.
     */
    private BigDecimal amount;
    /**
     * Reference number from the last SDK card detection; the next delivery-box payment links to
     * it, and both payment success and payment error set it back to null so it is used at most
     * once.
     */
    private Integer cardDetectionReferenceNumber;
    /**
     * Last administration result from card detection or either abort; preAuthorisation passes its
     * requestId as the reference number whenever it is non-null, and nothing clears it.
     */
    private PaymentAdministrationResult paymentAdministrationResult;
    private BigDecimal minimumAmount;
    private BigDecimal totalAmount;
    /**
     * Picked in the askReasonCode dialog; it stays null until a choice is made and keeps the last
     * choice across dialogs.
     */
    private FinancialAdviceCancellationReasonCode financialAdviceCancellationReasonCode;
    /**
     * False until refreshDisplayedSettings reads the stored flag, so before onStart every button
     * takes the SDK path.
     */
    private boolean restApi = false;

    Button paymentDeliveryboxSuccess;
    Button paymentDeliveryboxFailed;

    /**
     * Request id of the latest delivery-box payment or REST pre-authorisation; recovery needs it,
     * and the REST capture requests reuse it so they match the pre-authorisation.
     */
    private String previousPaymentId;

    /**
     * Both fields are replaced on each displayMessages call; REST callbacks stop the poll through
     * them, so only the latest poll can be removed.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Set to false when a card detection succeeds and to true by a payment or an abort; the
     * follow-up timer aborts only if it is still false when the timer fires.
     */
    private boolean cardDetectionFollowupActionInitiated = false;

    /**
     * Created in onStart; all delegates print through it, so it must exist before the first
     * request is started.
     */
    private OutputFormatter resultFieldFormatter;

    /**
     * Registered with MPALogging in onCreate and removed in onDestroy, so SDK log lines go to this
     * logger only while the activity exists.
     */
    private AndroidLogger androidLogger = new AndroidLogger(
        "UnAttendedTerminalActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById lookups below, or they return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unattended_terminal);


        // These two button references are kept as fields; their click listeners are set further
        // down through fresh lookups.
        paymentDeliveryboxSuccess = findViewById(R.id.payment_deliverybox_success);
        paymentDeliveryboxFailed = findViewById(R.id.payment_deliverybox_failed);
        // The output view is captured before any listener can fire, because log and the formatter
        // write into it.
        resultTextField = findViewById(R.id.unattended_output);

        // Each button forwards to an onClick method, and that method decides between the SDK and
        // REST paths based on restApi at click time.
        findViewById(R.id.retrieve_last_ticket).setOnClickListener(v -> onClickRetrieveLastTicket());
        findViewById(R.id.retrieve_open_pre_authorisations)
            .setOnClickListener(v -> onClickRetrieveOpenPreAuthorisations());
        findViewById(R.id.card_detection).setOnClickListener(v -> onClickCardDetection());
        findViewById(R.id.payment_recovery).setOnClickListener(v -> onClickPaymentRecovery());
        findViewById(R.id.card_validation).setOnClickListener(v -> onClickCardValidation());
        findViewById(R.id.silent_abort).setOnClickListener(v -> onClickSilentAbort());
        findViewById(R.id.silent_abort_on_new_connection)
            .setOnClickListener(v -> onClickSilentAbortOnNewConnection());
        findViewById(R.id.normal_abort).setOnClickListener(v -> onClickNormalAbort());
        findViewById(R.id.pre_authorisation).setOnClickListener(v -> onClickPreAuthorisation());
        findViewById(R.id.pre_authorisation_mifare_cards)
            .setOnClickListener(v -> onClickPreAuthorisationMifareCards());
        findViewById(R.id.cancel_pre_authorisation)
            .setOnClickListener(v -> onClickCancelPreAuthorisation());
        findViewById(R.id.financial_advice).setOnClickListener(v -> onClickFinancialAdvice());
        findViewById(R.id.financial_advice_german_eichrecht)
            .setOnClickListener(v -> onClickFinancialAdviceGermanEichrecht());
        findViewById(R.id.payment_deliverybox_success)
            .setOnClickListener(v -> onClickPaymentDeliveryBoxSuccess());
        findViewById(R.id.payment_deliverybox_success_with_e_receipt)
            .setOnClickListener(v -> onClickPaymentDeliveryBoxSuccessWithEReceipt());
        findViewById(R.id.payment_deliverybox_success_german_eichrecht)
                .setOnClickListener(v -> onClickPaymentDeliveryBoxSuccessWithGermanEichrecht());
        findViewById(R.id.payment_deliverybox_failed)
            .setOnClickListener(v -> onClickPaymentDeliveryBoxFailed());
        findViewById(R.id.read_card_uid_flexo).setOnClickListener(v -> onClickReadCardUIDUsingFlexo());
        findViewById(R.id.read_card_uid_card_tunnel).setOnClickListener(v -> onClickReadCardUIDUsingCardTunnel());
        findViewById(R.id.get_transaction_overview)
            .setOnClickListener(v -> onClickGetTransactionOverview());
        findViewById(R.id.perform_period_closing).setOnClickListener(v -> onClickPerformPeriodClosing());
        findViewById(R.id.perform_partial_period_closing).setOnClickListener(
            v -> onClickPerformPartialPeriodClosing());
        findViewById(R.id.card_circuits).setOnClickListener(v -> onClickCardCircuits());
        findViewById(R.id.status).setOnClickListener(v -> onClickStatus());
        findViewById(R.id.apdu_card_tunnel).setOnClickListener(v -> onClickApduCardTunnel());

        // Pairs with removeLogger in onDestroy; without the removal, the static MPALogging would
        // keep a logger from a destroyed activity.
        MPALogging.addLogger(androidLogger);

        // Makes the output view scrollable, since results and tickets keep being appended to it.
        resultTextField.setMovementMethod(new ScrollingMovementMethod());
        // The state is loaded here, but the base URL is only applied in refreshDisplayedSettings,
        // so these first services use whatever base URL RestClientProvider already holds.
        loadLastAppState();
        updateRestClientServices();
    }

    @Override
    protected void onStart() {
        // State is reloaded on every start, so changes made in UnAttendedSettingsActivity apply
        // when the user returns to this screen.
        super.onStart();
        loadLastAppState();
        // Must run before the terminal builders, because it sets terminalIp and restApi, which
        // they read.
        refreshDisplayedSettings();

        // Only the terminal object for the selected transport is built; the other stays as it was,
        // or null on first start.
        if (restApi) {
            createRestTerminal();
        } else {
            createSdkTerminal(ExternalTerminal.TerminalType.OPI_NL);
        }

        // Output is marshalled through runOnUiThread, so SDK delegates and Retrofit callbacks can
        // print from any thread.
        resultFieldFormatter = new OutputFormatter(
            (String s) -> runOnUiThread(() -> resultTextField.append(s)));
    }

    @Override
    protected void onDestroy() {
        // Detaches the logger registered in onCreate before the activity goes away, and stops
        // a running display-message poll.
        MPALogging.removeLogger(androidLogger);
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }

    // ----------------
    // Button on click methods
    // ----------------

    public void onClickRetrieveLastTicket() {
        // Both paths print the last ticket: the REST path through terminalActionRestCall, the SDK
        // path through the shared terminalDelegate.
        if (restApi) {
            terminalActionRestCall(terminalRestService.retrieveLastTicket(
                new TerminalRequest.Builder()
                    .terminal(restTerminal).build()));
        } else {
            // Lazily creates the TerminalApi; every SDK terminal call below is preceded by this,
            // so it works on first use.
            initTerminalService();
            terminalService.retrieveLastTicket(sdkTerminal, terminalDelegate());
        }
    }

    public void onClickRetrieveOpenPreAuthorisations() {
        // Available on the SDK path only; with restApi on, the click does nothing.
        if (!restApi) {
            initTerminalService();
            terminalService.retrieveOpenPreAuthorisations(sdkTerminal, terminalDelegate());
        }
    }

    public void onClickCardDetection() {
        // The REST path requests a card token for totalAmount; the SDK path runs tracking card
        // detection, which then starts the follow-up timer and dialog.
        if (restApi) {
            restCardDetection();
        } else {
            cardDetection();
        }
    }

    public void onClickPaymentRecovery() {
        // isEmpty covers both null and "", so recovery is refused until a delivery-box payment or
        // REST pre-authorisation has generated an id.
        if (StringUtils.isEmpty(previousPaymentId)) {
            Toast.makeText(this, "There was no successful previous payment recorded",
                Toast.LENGTH_LONG).show();
        } else {
            if (restApi) {
                // The REST recovery sends the stored id as paymentRequestId for restTerminal.
                terminalActionRestCall(terminalRestService.paymentRecovery(new TerminalRequest.Builder()
                    .paymentRequestId(previousPaymentId)
                    .terminal(restTerminal).build()));
            } else {
                paymentRecovery();
            }
        }
    }

    public void onClickCardValidation() {
        // Card validation has an SDK path only; the REST path just shows a toast.
        if (restApi) {
            Toast.makeText(this, "This feature is currently not yet in the rest interface", Toast.LENGTH_LONG).show();
        } else {
            cardValidation();
        }
    }

    public void onClickSilentAbort() {
        // On the REST path the abort request is built through paymentRestService for restTerminal;
        // the SDK path passes true to abort on the existing connection.
        if (restApi) {
            paymentRestService.abort(new TerminalRequest.Builder().terminal(restTerminal).build());
        } else {
            abort(true);
        }
    }

    public void onClickSilentAbortOnNewConnection() {
        // The REST branch is the same as in onClickSilentAbort; only the SDK branch differs by
        // calling abortOnNewConnection.
        if (restApi) {
            paymentRestService.abort(new TerminalRequest.Builder().terminal(restTerminal).build());
        } else {
            abortOnNewConnection(true);
        }
    }

    public void onClickNormalAbort() {
        // The REST path only shows a toast.
        if (restApi) {
            Toast.makeText(this, "Normal abort not possible via Rest API", Toast.LENGTH_LONG).show();
        } else {
            abort(false);
        }
    }

    public void onClickPreAuthorisation() {
        // The boolean selects support for Mifare cards; the REST path sends it as the
        // supportMifareCards flag of the AUTHORISE request.
        if (restApi) {
            restPreAuthorisation(false);
        } else {
            preAuthorisation(false);
        }
    }

    public void onClickPreAuthorisationMifareCards() {
        if (restApi) {
            restPreAuthorisation(true);
        } else {
            preAuthorisation(true);
        }
    }

    public void onClickCancelPreAuthorisation() {
        // On the SDK path the token delegate must exist before the dialog, because its OK button
        // calls financialAdvice, which sends through tokenDelegate.
        if (restApi) {
            askReasonCode();
        } else {
            setupTokenDelegate(() -> financialAdvice(financialAdviceCancellationReasonCode));
            askReasonCode();
        }
    }

    /**
     * Shows enum names as readable labels and maps the choice back. A constant named X_Y appears
     * as "x y", and choosing it turns it back into "X_Y" for valueOf; the round trip holds only
     * while the names are uppercase with underscores.
     */
    private void askReasonCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] values = Stream.of(FinancialAdviceCancellationReasonCode.values())
            .map(
                (FinancialAdviceCancellationReasonCode type) ->
                    type.name().replace("_", " ").toLowerCase(Locale.ROOT)).toArray(String[]::new);
        builder.setTitle("Cancel reason");
        // An index of -1 starts with nothing selected; pressing OK without a choice leaves
        // financialAdviceCancellationReasonCode at its earlier value. While that is null, OK
        // sends nothing.
        builder.setSingleChoiceItems(values, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only stores the choice; the request is sent when OK is pressed.
                financialAdviceCancellationReasonCode = FinancialAdviceCancellationReasonCode
                    .valueOf(
                        values[which].replace(" ", "_").toUpperCase(
                            Locale.ROOT));
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On the REST path a zero-amount CAPTURE carries the reason code name; on the SDK
                // path financialAdvice turns a non-null code into a zero-amount advice.
                if (financialAdviceCancellationReasonCode == null) {
                    Toast.makeText(UnAttendedTerminalActivity.this, "Please choose a cancel reason", Toast.LENGTH_LONG).show();
                } else if (restApi) {
                    restCancelPreAuthorisation();
                } else {
                    financialAdvice(financialAdviceCancellationReasonCode);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });

        // Show the dialog on the UI thread
        runOnUiThread(() -> builder.show());
    }

    public void onClickFinancialAdvice() {
        // Both paths finalise the earlier pre-authorisation; the SDK path passes a null reason
        // code so the full configured amount is captured.
        if (restApi) {
            restFinancialAdvice();
        } else {
            setupTokenDelegate(() -> financialAdvice(null));
            financialAdvice(null);
        }
    }

    public void onClickFinancialAdviceGermanEichrecht() {
        // The germanEichrecht variant exists only on the SDK path.
        if (!restApi) {
            setupTokenDelegate(() -> financialAdvice(null, true));
            financialAdvice(null, true);
        }
    }

    public void onClickPaymentDeliveryBoxSuccess() {
        // The two flags are the delivery result the delegate reports and whether receipt header
        // and footer texts are added.
        if (restApi) {
            restPaymentDeliveryBox(true, false);
        } else {
            paymentDeliveryBox(true);
        }
    }

    public void onClickPaymentDeliveryBoxSuccessWithEReceipt() {
        // Same as a successful delivery, but the eReceipt flag adds header and footer texts to the
        // request.
        if (restApi) {
            restPaymentDeliveryBox(true, true);
        } else {
            paymentDeliveryBox(true, true);
        }
    }

    public void onClickPaymentDeliveryBoxSuccessWithGermanEichrecht() {
        // SDK only: a successful delivery payment that carries the germanEichrecht data.
        if (!restApi) {
            paymentDeliveryBox(true, false, true);
        }
    }

    /**
     * Builds a fresh payment delegate per payment; the captured deliverySuccessful flag is what
     * the delegate reports when the SDK asks whether goods were delivered.
     */
    private PaymentDelegate paymentDelegate(final boolean deliverySuccessful) {
        return new PaymentDelegate() {
            @Override
            public void eReceipt(EReceiptRequest eReceiptRequest) {
                log(eReceiptRequest.toString());
                resultFieldFormatter.print(eReceiptRequest.toString());
            }

            @Override
            public void showOnCustomerDisplay(MainTextRequest mainText, DisplayTextRequest subText) {
                logCustomerDisplayMessages(mainText, subText);
            }

            @Override
            public void onDeliverGoodsOrServices(DeliveryBoxCallback deliveryBoxCallback) {
                // The SDK waits for this answer through the callback; the fixed flag stands in for
                // a real delivery outcome.
                deliveryBoxCallback.proceed(deliverySuccessful);

                String msg = deliverySuccessful ? "Goods Delivered" : "Goods Not Delivered";

                log("Deliver Goods Or Services: " + msg);
            }

            @Override
            public void onPaymentSuccess(PaymentResult paymentResult) {
                log("PaymentResult: " + paymentResult.toString());
                resultFieldFormatter.printResult(paymentResult);
                // Success and error both clear the card detection reference, so a later payment is
                // not linked to a card detection that was already used.
                cardDetectionReferenceNumber = null;
            }

            @Override
            public void onError(Error error) {
                log("onError: " + error.toString());
                // The delegate prints the MAPI error mapped from the Error object.
                resultFieldFormatter.printError(error.mapiError());
                cardDetectionReferenceNumber = null;

            }

            @Override
            public void cardUID(String cardUUID) {
                resultFieldFormatter.print("CardUUID: " + cardUUID);
            }

            @Override
            public void printJournalReceipt(PaymentReceipt paymentReceipt) {
                log("[ PaymentService ]: Print journal receipt ");
                // All three receipt callbacks print the receipt's plain text lines the same way;
                // only the log tag differs.
                resultFieldFormatter.printTicket(paymentReceipt.plainTextLines());


            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
                log("[ PaymentService ]: Print Merchant receipt ");
                resultFieldFormatter.printTicket(paymentReceipt.plainTextLines());
            }

            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
                log("[ PaymentService ]: Print Customer receipt ");
                resultFieldFormatter.printTicket(paymentReceipt.plainTextLines());
            }
        };
    }

    private void setupTokenDelegate(Runnable request) {
        // Token delegate used by financial advice, cancellation and card validation; it is stored
        // in a field because those callers send whichever delegate is current. request sends the
        // caller's request again.
        tokenDelegate = new TokenDelegate() {

            @Override
            public void onTokenSuccess(TokenResult tokenResult) {

                resultFieldFormatter.print(tokenResult.toString());
            }

            @Override
            public void onError(Error error) {
                log("[ TokenService ]: CardFinancialAdvice error");
                // error.result() can be null, so the state is checked only when a result exists.
                if (error.result() != null &&
                    ResultState.DEVICE_UNAVAILABLE.equals(error.result().resultState())) {
                    // Each DEVICE_UNAVAILABLE error schedules a new Timer thread, which retries
                    // after 10000 ms; while the device stays unavailable, this repeats every 10
                    // seconds.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The retry sends the same request again, on the UI thread.
                            runOnUiThread(request);
                        }
                    }, 10000);
                }

                // The error is printed whether or not a retry was scheduled.
                resultFieldFormatter.printError(error.mapiError());
            }

            @Override
            public void printJournalReceipt(PaymentReceipt paymentReceipt) {
                log("[ Tokenservice ]: Print journal receipt ");
                resultFieldFormatter.printTicket(paymentReceipt.plainTextLines());
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
                log("[ Tokenservice ]: Print Merchant receipt ");
                resultFieldFormatter.printTicket(paymentReceipt.plainTextLines());
            }

            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
                log("[ Tokenservice ]: Print Customer receipt ");
                resultFieldFormatter.printTicket(paymentReceipt.plainTextLines());
            }

            @Override
            public void eReceipt(EReceiptRequest request) {
                resultFieldFormatter.print(request.toString());
            }
        };
    }

    private TerminalDelegate terminalDelegate() {
        // Shared delegate for administration calls such as ticket retrieval, recovery, closings,
        // status and card circuits; each call gets a new instance.
        return new TerminalDelegate() {

            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult paymentAdministrationResult) {
                resultFieldFormatter.print("PaymentAdministrationService: " + paymentAdministrationResult.toString());
            }

            @Override
            public void onError(Error error) {
                resultFieldFormatter.printError(error.mapiError());
                // Some errors carry a result; it is printed in addition to the error only when
                // present.
                if (error.result() != null) {
                    resultFieldFormatter.printResult(error.result());
                }
            }

            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
                log("[ PaymentAdministrationService ]: Print Customer receipt ");
                resultFieldFormatter.printTicket(paymentReceipt.plainTextLines());
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
                log("[ PaymentAdministrationService ]: Print Merchant receipt ");
                resultFieldFormatter.printTicket(paymentReceipt.plainTextLines());
            }

            @Override
            public void printJournalReceipt(PaymentReceipt paymentReceipt) {
                log("[ PaymentAdministrationService ]: Print Journal receipt ");
                resultFieldFormatter.printTicket(paymentReceipt.plainTextLines());
            }

            @Override
            public void eReceipt(EReceiptRequest request) {
                resultFieldFormatter.print(request.toString());
            }
        };
    }

    /**
     * Builds a new list each call with one header entry and one footer entry, matching the texts
     * that the REST EReceipt uses.
     */
    private List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequest() {

        List<String> header = new ArrayList<>();
        List<String> footer = new ArrayList<>();

        header.add("Welcome To My shop");
        footer.add("Thank You For Coming");

        EReceiptAdditionalTextRequest eReceiptHeader = new EReceiptAdditionalTextRequest(
            EReceiptTextPlacement.HEADER, header);

        EReceiptAdditionalTextRequest eReceiptFooter = new EReceiptAdditionalTextRequest(
            EReceiptTextPlacement.FOOTER, footer);

        List<EReceiptAdditionalTextRequest> list = new ArrayList<>();

        list.add(eReceiptHeader);
        list.add(eReceiptFooter);

        return list;
    }

    public void onClickPaymentDeliveryBoxFailed() {
        // A failed delivery is sent without receipt texts on both paths.
        if (restApi) {
            restPaymentDeliveryBox(false, false);
        } else {
            paymentDeliveryBox(false);
        }
    }

    public void onClickReadCardUIDUsingFlexo() {
        // The REST path reads the UID through readMifareUID; the SDK path runs card detection with
        // only Flexo enabled.
        if (restApi) {
            terminalActionRestCall(terminalRestService.readMifareUID(new TerminalRequest.Builder().terminal(restTerminal).build()));
        } else {
            readCardUID(true);
        }
    }

    public void onClickReadCardUIDUsingCardTunnel() {
        // The card tunnel variant exists only on the SDK path.
        if (!restApi) {
            readCardUID(false);
        }
    }

    public void onClickApduCardTunnel() {
        // The APDU-over-card-tunnel action exists only on the SDK path.
        if (!restApi) {
            apduCommandViaCardTunnel();
        }
    }

    /**
     * Sends one fixed APDU command string to the customer contactless reader through the SDK's
     * onlineAgent. The answer comes back through onPaymentAdministrationSuccess and is printed;
     * errors are only logged.
     */
    private void apduCommandViaCardTunnel() {
        initTerminalService();

        // Its error handler only logs and does not call printError, unlike the shared
        // terminalDelegate.
        TerminalDelegate tunnelDelegate = new TerminalDelegate() {
            @Override
            public void onPaymentAdministrationSuccess(
                PaymentAdministrationResult paymentAdministrationResult) {
                log("[TerminalService] OnPaymentAdministrationSuccess: "
                    + paymentAdministrationResult.toString());
                resultFieldFormatter.print(paymentAdministrationResult.toString());
            }

            @Override
            public void onError(Error error) {
                log("[TerminalService] onError " + error.toString());
            }
        };

        // The command text is passed as given; the tunnel request is wrapped in an
        // OnlineAgentRequest.
        terminalService.onlineAgent( sdkTerminal, OnlineAgentRequest.builder().tunnelRequest(
            TunnelRequest.builder().cardSlotNo(CardSlotNo.CUSTOMER_CONTACTLESS_READER).command(
                "BCA40000022901").build()).build(), tunnelDelegate);
    }

    /**
     * Runs card detection with exactly one UID source enabled: flexo true enables Flexo and
     * disables the card tunnel, and flexo false does the reverse.
     */
    private void readCardUID(boolean flexo) {
        initTerminalService();

        // Only cardUID, the administration result and errors are handled; the UID is both logged
        // and printed.
        TerminalDelegate uidDelegate = new TerminalDelegate() {
            @Override
            public void cardUID(String cardUUID) {
                log("[TerminalService] CardUID: " + cardUUID);
                resultFieldFormatter.print("CardUUID: " + cardUUID);
            }


            @Override
            public void onPaymentAdministrationSuccess(
                PaymentAdministrationResult paymentAdministrationResult) {
                log("[TerminalService] OnPaymentAdministrationSuccess: "
                    + paymentAdministrationResult.toString());
                resultFieldFormatter.print(paymentAdministrationResult.toString());
            }

            @Override
            public void onError(Error error) {
                log("[TerminalService] onError " + error.toString());
            }
        };

        // Both flags are set explicitly in each branch, so the request never enables both sources
        // at once.
        if (flexo) {
            terminalService.cardDetection(sdkTerminal,
                CardDetectionRequest.builder().includeFlexo(true).includeCardTunnel(false).build(),
                uidDelegate);
        } else {
            terminalService.cardDetection(sdkTerminal,
                CardDetectionRequest.builder().includeCardTunnel(true).includeFlexo(false).build(),
                uidDelegate);
        }

    }

    public void onClickGetTransactionOverview() {
        // The REST path asks for the overview of restTerminal; the SDK path sets shift number 1 on
        // sdkTerminal before the call.
        if (restApi) {
            terminalActionRestCall(terminalRestService.transactionOverview(new TerminalRequest.Builder().terminal(restTerminal).build()));
        } else {
            initTerminalService();
            terminalService.transactionOverview(sdkTerminal.shiftNumber(1), terminalDelegate());
        }
    }

    public void onClickPerformPeriodClosing() {
        // Period closing on either path; results print through the shared handlers.
        if (restApi) {
            terminalActionRestCall(terminalRestService.periodClosing(new TerminalRequest.Builder().terminal(restTerminal).build()));
        } else {
            initTerminalService();
            terminalService.periodClosing(sdkTerminal, terminalDelegate());
        }
    }

    public void onClickPerformPartialPeriodClosing() {
        // Partial period closing exists only on the SDK path.
        if (!restApi) {
            initTerminalService();
            terminalService.partialPeriodClosing(sdkTerminal, terminalDelegate());
        }
    }

    public void onClickCardCircuits() {
        // On the REST path, card circuits map to the brands endpoint.
        if (restApi) {
            terminalActionRestCall(terminalRestService.brands(new TerminalRequest.Builder().terminal(restTerminal).build()));
        } else {
            initTerminalService();
            terminalService.cardCircuits(sdkTerminal, terminalDelegate());
        }
    }

    public void onClickStatus() {
        // Terminal status on either path; the SDK result arrives through
        // onPaymentAdministrationSuccess of the shared delegate.
        if (restApi) {
            terminalActionRestCall(terminalRestService.status(new TerminalRequest.Builder().terminal(restTerminal).build()));
        } else {
            initTerminalService();
            terminalService.status(sdkTerminal, terminalDelegate());
        }
    }

    // ----------------
    // Methods
    // ----------------

    private void paymentDeliveryBox(boolean deliverySuccessful) {
        // Overload chain: this one adds eReceipt false, the next adds germanEichrecht false, and
        // the three-argument version builds the request.
        paymentDeliveryBox(deliverySuccessful, false);
    }

    private void paymentDeliveryBox(boolean deliverySuccessful, boolean eReceipt) {
        paymentDeliveryBox(deliverySuccessful, eReceipt, false);
    }

    private void paymentDeliveryBox(boolean deliverySuccessful, boolean eReceipt, boolean germanEichrecht) {
        // Marks the card detection follow-up as done first, so the 175-second timer started by
        // cardDetection will not abort this payment.
        cardDetectionFollowupActionInitiated = true;
        initialisePaymentService();
        // A new id per payment, stored so that payment recovery can refer to this request.
        previousPaymentId = Id.generate();

        // A SALE in EUR for the configured amount; lastReceiptNumber is sent as the fixed value
        // "1".
        final Payment.PaymentBuilder builder = Payment.builder()
            .type(Payment.Type.SALE)
            .requestId(previousPaymentId)
            .amount(new Money(amount, Currency.getInstance("EUR")))
            .lastReceiptNumber("1");

        // Links the sale to the preceding card detection when one succeeded and no payment has
        // used its reference yet.
        if (cardDetectionReferenceNumber != null) {
            builder.referenceNumber(cardDetectionReferenceNumber);
        }
        if (eReceipt) {
            builder.eReceiptAdditionalTextRequestList(eReceiptAdditionalTextRequest());
        }
        if (germanEichrecht) {
            // Both constructor arguments are fixed strings passed unchanged.
            builder.germanEichrecht(new GermanEichrecht("3031323334", "3031323334"));
        }

        // Shift 1 and supportMifareCards(true) are set on the terminal passed to the payment.
        paymentService.payment(
            sdkTerminal
                .shiftNumber(1)
                .supportMifareCards(true), builder.build(), paymentDelegate(deliverySuccessful));
    }

    /**
     * REST sale in two steps. The payment POST answers 201 with the required user action; for
     * DELIVERYBOX, deliveryBox reports the outcome. A 200 carries the final result and stops the
     * display poll.
     */
    private void restPaymentDeliveryBox(final boolean deliverySuccessful, boolean eReceipt) {
        previousPaymentId = Id.generate();
        // The id is stored before sending, so recovery can use it even if the call fails.
        PaymentRequest.Builder paymentRequestBuilder = new PaymentRequest.Builder()
            .amount(amount)
            .currency("EUR")
            .requestId(previousPaymentId)
            .paymentType(Payment.Type.SALE)
            .terminal(restTerminal);

        if (eReceipt) {
            // In EReceipt the first list is the header and the third the footer; the middle
            // argument is left null.
            paymentRequestBuilder.eReceipt(
                new EReceipt(
                    Collections.singletonList("Welcome To My shop"),
                    null,
                    Collections.singletonList("Thank You For Coming")
                )
            );
        }

        paymentRestService.payment(paymentRequestBuilder.build()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // A 201 body must contain userActionRequired naming a UserAction constant; any
                    // action other than DELIVERYBOX is ignored here.
                    if (response.code() == 201 && response.body() != null) {
                        UserAction action = UserAction.valueOf(response.body().get("userActionRequired").getAsString());
                        if (action.equals(UserAction.DELIVERYBOX)) {
                            deliveryBox(deliverySuccessful);
                        }
                    } else if (response.code() == 200) {
                        System.out.println(response.body());
                        if (response.body() != null) {
                            runOnUiThread(() -> resultFieldFormatter.print(response.body().toString()));
                        }
                        if (response.errorBody() != null) {
                            final PaymentResponse paymentResponse = new Gson().fromJson(response.errorBody().string(), PaymentResponse.class);
                            runOnUiThread(() -> resultFieldFormatter.print(paymentResponse.toString()));
                        }
                        runOnUiThread(() -> resultFieldFormatter.print(response.message()));
                        // Removes the pending poll and drops the reference; other response codes
                        // leave the poll running.
                        handler.removeCallbacks(runnable);
                        runnable = null;
                    }
                } catch (IOException e) {
                    // errorBody().string() throws IOException, which onResponse cannot declare;
                    // rethrow passes it on unchecked.
                    throw rethrow(e);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                runOnUiThread(() -> resultFieldFormatter.print("Call failed: " + t.getMessage()));
                System.out.println("Failed");
            }
        });
        // The poll starts right after the request is queued, so display messages keep appearing
        // until a final response stops it.
        displayMessages();
    }

    /**
     * Starts a display-message poll: the runnable fetches the current message, prints it when
     * non-empty, and reposts itself every 10000 ms. Each call stops and replaces the earlier
     * poll, so the latest one can be stopped through handler and runnable.
     */
    private void displayMessages() {
        // The earlier poll is stopped first; once replaced, nothing could stop it.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        // The no-argument Handler binds to the calling thread's Looper, which is the UI thread for
        // these click paths.
        handler = new Handler();
        runnable = new Runnable() {

            @Override
            public void run() {
                paymentRestService.displayMessage().enqueue(new Callback<DisplayMessage>() {
                    @Override
                    public void onResponse(Call<DisplayMessage> call, Response<DisplayMessage> response) {
                        // An empty or missing message prints nothing, so idle poll cycles add no
                        // output.
                        if (response.body() != null && StringUtils.isNotEmpty(response.body().toString())) {
                            runOnUiThread(() -> resultFieldFormatter.print(response.body().toString()));
                        }
                    }

                    @Override
                    public void onFailure(Call<DisplayMessage> call, Throwable t) {
                    }
                });
                // Reschedules this same runnable; the chain stops only after removeCallbacks
                // removes it before its next run.
                handler.postDelayed(this, 10000);
            }
        };

        handler.post(runnable);
    }

    /**
     * Answers the REST delivery-box prompt with the outcome. The class is fully qualified because
     * the SDK's DeliveryBoxCallback is already imported under the same simple name.
     */
    private void deliveryBox(boolean deliverySuccessful) {
        paymentRestService.deliveryBox(new eu.elnerex.pi_api.domain.DeliveryBoxCallback(deliverySuccessful)).enqueue(new Callback<PaymentResponse>() {
            @Override
            public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {
                if (response.body() != null) {
                    runOnUiThread(() -> resultFieldFormatter.print(response.body().toString()));
                }
                // The poll is stopped on any response, even without a body; runnable is not set to
                // null here.
                handler.removeCallbacks(runnable);
            }

            @Override
            public void onFailure(Call<PaymentResponse> call, Throwable t) {
                System.out.println(t);
            }
        });
    }

    /**
     * REST card detection: asks for a CARD token for totalAmount in EUR. Only a 200 response is
     * handled; any other code prints nothing and leaves the poll running.
     */
    private void restCardDetection() {
        tokenRestService.token(
            new TokenRequest.Builder()
                .tokenType(TokenType.CARD)
                .amount(totalAmount)
                .currency("EUR")
                .terminal(restTerminal)
                .build()).enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                try {
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            runOnUiThread(() -> resultFieldFormatter.print(response.body().toString()));
                        }
                        if (response.errorBody() != null) {
                            // The error body is parsed as a PaymentResponse even on this token
                            // call.
                            final PaymentResponse paymentResponse = new Gson().fromJson(response.errorBody().string(), PaymentResponse.class);
                            runOnUiThread(() -> resultFieldFormatter.print(paymentResponse.toString()));
                        }
                        runOnUiThread(() -> resultFieldFormatter.print(response.message()));
                        handler.removeCallbacks(runnable);
                        runnable = null;
                    }
                } catch (IOException e) {
                    throw rethrow(e);
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                System.out.println("Failed");
            }
        });
        displayMessages();
    }

    /**
     * Either text may be null; each line is logged only when present.
     */
    private void logCustomerDisplayMessages(final MainTextRequest mainText,
        final DisplayTextRequest subText) {

        if (mainText != null) {
            log(String.format("[ TokenService ]: Customer Display MainText: %s",
                mainText.text()));
        }

        if (subText != null) {
            log(String.format("[ TokenService ]: Customer Display SubText: %s",
                subText.text()));
        }
    }

    /**
     * SDK card detection for tracking, with Flexo and card tunnel off. On success the result and
     * its requestId are stored as the payment reference, and the 175-second timer and the
     * follow-up dialog start.
     */
    private void cardDetection() {
        TerminalDelegate storeCardDelegate = new TerminalDelegate() {
            @Override
            public void showOnCustomerDisplay(MainTextRequest mainText, DisplayTextRequest subText) {
                logCustomerDisplayMessages(mainText, subText);
            }

            @Override
            public void onPaymentAdministrationSuccess(
                PaymentAdministrationResult paymentAdministrationResult) {
                log("PaymentAdministrationResult: " + paymentAdministrationResult.toString());
                setPaymentAdministrationResult(paymentAdministrationResult);
                resultFieldFormatter.printResult(paymentAdministrationResult);
                // requestId is parsed as an integer; a non-numeric id would make valueOf throw
                // NumberFormatException.
                cardDetectionReferenceNumber = Integer.valueOf(paymentAdministrationResult.requestId());

                // The reset must come before the timer starts; a later payment or abort sets the
                // flag back to true, which stops the automatic abort.
                cardDetectionFollowupActionInitiated = false;
                startFollowupTimer();
                showFollowupDialog();
            }

            @Override
            public void cardUID(String cardUUID) {
                resultFieldFormatter.print("CardUUID: " + cardUUID);
            }

            @Override
            public void onError(Error error) {
                log("[ TokenService ]: CardDetection error");

                resultFieldFormatter.printError(error.mapiError());
            }
        };

        initTerminalService();
        // supportMifareCards(true) is called on the terminal object before the detection request.
        sdkTerminal.supportMifareCards(true);
        terminalService.cardDetection(sdkTerminal,
            CardDetectionRequest.builder()
                .includeCardTunnel(false)
                .includeFlexo(false)
                .tokenPurpose(TokenPurpose.TRACKING)
                .build(),
            storeCardDelegate);
    }

    /**
     * Each successful detection creates its own Timer thread; earlier timers are not cancelled,
     * and when any of them fires it checks the current flag value.
     */
    private void startFollowupTimer() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Abort when no followup action was initiated in time
                if (!cardDetectionFollowupActionInitiated) {
                    // Sends the abort with true, the same call as the silent abort button.
                    abort(true);
                }
            }
        }, 175000); // 175 seconds
    }

    /**
     * Runs on the UI thread because the detection delegate that calls it may run on an SDK thread.
     */
    private void showFollowupDialog() {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(UnAttendedTerminalActivity.this);
            // The text announces 180 seconds, while the timer fires after 175000 ms, 5 seconds
            // earlier.
            builder.setMessage(
                    "CardDetection followup action required. When no followup action is initiated within 180 seconds, the CardDetection will automatically be aborted. \n\n Possible followup actions: \n - CardPayment \n - Abort")
                .setTitle("Followup Action Required")
                .setCancelable(true)
                .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setTitle("Followup Action Required");
            alert.show();
        });
    }

    private void paymentRecovery() {
        initTerminalService();
        // The caller has already checked that previousPaymentId is non-empty.
        terminalService.recoverPayment(sdkTerminal, previousPaymentId,
            terminalDelegate());
    }

    private void cardValidation() {
        // Both steps come before the call: the token service is created once, and the delegate is
        // freshly set up.
        initialiseTokenService();
        setupTokenDelegate(this::cardValidation);

        tokenService.validateCard(sdkTerminal, tokenDelegate);
    }

    // ----------------
    // Builds
    // --------------

    public void createSdkTerminal(ExternalTerminal.TerminalType terminalType) {
        // Uses port 4100 with compatibility port 4102 in dual-socket mode, and adds custom screen
        // texts: four lines while waiting for a card and three while waiting for a follow-up.
        // terminalIp and the EAA mode come from the loaded "OPI-NL" settings.
        sdkTerminal = ExternalTerminal.builder()
            .ipAddress(terminalIp)
            .port(4100)
            .compatibilityPort(4102)
            .printerStatus(PrinterStatusType.AVAILABLE)
            .terminalType(terminalType)
            .socketMode(ExternalTerminal.SocketMode.DUAL_SOCKET)
            .terminalDisplayText(Arrays.asList(new TerminalDisplayText(TerminalDisplayTextWindow.SCREEN_WAIT_FOR_CARD,
                    Arrays.asList("We will use your", "card to retrieve", "the moment of",
                        "parking entry")),
                new TerminalDisplayText(TerminalDisplayTextWindow.SCREEN_AT_WAIT_FOR_FOLLOW_UP,
                    Arrays.asList("Your parking fee", "is being", "calculated...")))
            )
            .requestTransactionInformation(true)
            .eaaMode(EaaSettingsController.eaaMode(appState, "OPI-NL"))
            .build();
    }

    public void createRestTerminal() {
        restTerminal = new Terminal.Builder()
            .ipAddress("127.0.0.1")
            .languageCode("NLD")
            .terminalOperatingEnvironment("UNATTENDED")
            .terminalAccessProtocol("OPI_NL")
            .socketMode("DUAL_SOCKET")
            .shiftNumber("1")
            .build();
    }


    // ----------------
    // Backend methods
    // ----------------

    private void abort(final Boolean silent) {
        // The flag is set before sending, so a pending follow-up timer will not send a second
        // abort.
        cardDetectionFollowupActionInitiated = true;
        TerminalDelegate terminalDelegate = new TerminalDelegate() {
            @Override
            public void showOnCustomerDisplay(MainTextRequest mainText, DisplayTextRequest subText) {
                logCustomerDisplayMessages(mainText, subText);
            }

            @Override
            public void onPaymentAdministrationSuccess(
                PaymentAdministrationResult paymentAdministrationResult) {
                log("PaymentAdministrationResult: " + paymentAdministrationResult.toString());
                // An abort result also becomes paymentAdministrationResult, which a later
                // preAuthorisation would use as its reference number.
                setPaymentAdministrationResult(paymentAdministrationResult);
                resultFieldFormatter.printResult(paymentAdministrationResult);
            }

            @Override
            public void onError(Error error) {
                log(String.format("[ TokenService ]: %s",
                    error.toString()));
                resultFieldFormatter.printError(error.mapiError());
            }
        };

        initTerminalService();
        terminalService.abort(silent, sdkTerminal, terminalDelegate);

    }

    private void abortOnNewConnection(final Boolean silent) {
        // Same flag handling as abort, so a card detection follow-up counts as handled.
        cardDetectionFollowupActionInitiated = true;
        TerminalDelegate terminalDelegate = new TerminalDelegate() {

            @Override
            public void showOnCustomerDisplay(MainTextRequest mainText, DisplayTextRequest subText) {
                logCustomerDisplayMessages(mainText, subText);
            }

            @Override
            public void onPaymentAdministrationSuccess(
                PaymentAdministrationResult paymentAdministrationResult) {
                log("PaymentAdministrationResult: " + paymentAdministrationResult.toString());
                setPaymentAdministrationResult(paymentAdministrationResult);
                resultFieldFormatter.printResult(paymentAdministrationResult);
            }

            @Override
            public void onError(Error error) {
                log(String.format("[ AbortOnNewConnection OnError ]: %s",
                    error.toString()));
                resultFieldFormatter.printError(error.mapiError());
            }
        };

        initTerminalService();
        terminalService
            .abortOnNewConnection(silent, sdkTerminal, terminalDelegate);
    }

    private void preAuthorisation(boolean supportMifareCards) {
        // preAuthorisation replaces tokenDelegate with one that stores the returned TokenResult,
        // which financialAdvice later needs for its preAuthReference.
        initialisePaymentService();
        tokenDelegate = new TokenDelegate() {

            @Override
            public void onTokenSuccess(TokenResult tokenResult) {
                log("PreAuthorisation TokenResult: " + tokenResult.toString());
                setTokenResult(tokenResult);
                resultFieldFormatter.printResult(tokenResult);
            }

            @Override
            public void onError(Error error) {
                log(String.format("[ PreAuthorisation OnError ]: %s",
                    error.toString()));
                resultFieldFormatter.printError(error.mapiError());
            }

            @Override
            public void cardUID(String cardUUID) {
                resultFieldFormatter.print("CardUUID: " + cardUUID);
            }
        };

        // Minimum and total amounts come from settings, in the EV charging environment with
        // tracking purpose.
        PreAuthorisationRequest.PreAuthorisationRequestBuilder preAuthorisationRequestBuilder = PreAuthorisationRequest
            .builder()
            .minimumAmount(Money.EUR(minimumAmount))
            .totalAmount(Money.EUR(totalAmount))
            .environment(Environment.EVCHARGING)
            .tokenPurpose(TokenPurpose.TRACKING);

        // supportMifareCards is set on the terminal before either request below.
        sdkTerminal.supportMifareCards(supportMifareCards);

        // When a card detection or abort has produced a result, its requestId becomes the
        // reference number; otherwise the request has none.
        if (paymentAdministrationResult != null) {
            paymentService.preAuthorisation(
                sdkTerminal,
                preAuthorisationRequestBuilder.referenceNumber(
                    Integer.valueOf(paymentAdministrationResult.requestId())).build(),
                tokenDelegate);
        } else {
            paymentService.preAuthorisation(sdkTerminal,
                preAuthorisationRequestBuilder.build(),
                tokenDelegate);
        }
    }

    private void restPreAuthorisation(boolean supportMifareCards) {
        // Generates the id that restFinancialAdvice and restCancelPreAuthorisation later reuse as
        // their requestId.
        previousPaymentId = Id.generate();
        // AUTHORISE for totalAmount with minimumAmount as the minimum capture amount, requesting a
        // CARD token.
        paymentRestService.payment(
            new PaymentRequest.Builder()
                .paymentType(Payment.Type.AUTHORISE)
                .requestId(previousPaymentId)
                .terminalEnvironment(Environment.EVCHARGING.toString())
                .currency("EUR")
                .amount(totalAmount)
                .minimumCaptureAmount(minimumAmount)
                .tokenType(TokenType.CARD)
                .terminal(restTerminal)
                .supportMifareCards(supportMifareCards)
                .build()
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.code() == 200) {
                        System.out.println(response.body());
                        if (response.body() != null) {
                            runOnUiThread(() -> resultFieldFormatter.print(response.body().toString()));
                            // Builds a TokenResult from authReference and authReferenceVersion in
                            // the body, so the REST capture requests can reference this
                            // authorisation; a missing field would make get return null.
                            tokenResult = TokenResult.builder()
                                .preAuthReference(PreAuthReferenceRequest.builder()
                                    .authReference(response.body().get("authReference").getAsString())
                                    .version(response.body().get("authReferenceVersion").getAsString())
                                    .build()).build();
                        }
                        if (response.errorBody() != null) {
                            final PaymentResponse paymentResponse = new Gson().fromJson(response.errorBody().string(), PaymentResponse.class);
                            runOnUiThread(() -> resultFieldFormatter.print(paymentResponse.toString()));
                        }
                        runOnUiThread(() -> resultFieldFormatter.print(response.message()));
                        handler.removeCallbacks(runnable);
                        runnable = null;
                    } else {
                        // Non-200 codes print the raw error body text, or "No body" if there is
                        // none, and leave the poll running.
                        String errorMsg = response.errorBody() != null ? response.errorBody().string() : "No body";
                        runOnUiThread(() -> resultFieldFormatter.print("Reservation failed with response: \n" + errorMsg));
                    }
                } catch (IOException e) {
                    throw rethrow(e);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                System.out.println("Failed");
            }
        });

        displayMessages();
    }


    private void restFinancialAdvice() {
        // CAPTURE for totalAmount under the pre-authorisation's requestId; without a stored
        // tokenResult, both reference fields are sent as empty strings.
        paymentRestService.payment(
            new PaymentRequest.Builder()
                .terminalEnvironment(Environment.EVCHARGING.toString())
                .currency("EUR")
                .requestId(previousPaymentId)
                .paymentType(Payment.Type.CAPTURE)
                .amount(totalAmount)
                .terminal(restTerminal)
                .authReference(tokenResult != null ? tokenResult.preAuthReference().authReference() : "")
                .authReferenceVersion(tokenResult != null ? tokenResult.preAuthReference().version() : "")
                .eReceipt(
                    new EReceipt(
                        Collections.singletonList("Welcome To My shop"),
                        null,
                        Collections.singletonList("Thank You For Coming")
                    )
                )
                .build()
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.code() == 200) {
                        System.out.println(response.body());
                        if (response.body() != null) {
                            runOnUiThread(() -> resultFieldFormatter.print(response.body().toString()));
                        }
                        if (response.errorBody() != null) {
                            final PaymentResponse paymentResponse = new Gson()
                                .fromJson(response.errorBody().string(), PaymentResponse.class);
                            runOnUiThread(() -> resultFieldFormatter.print(paymentResponse.toString()));
                        }
                        runOnUiThread(() -> resultFieldFormatter.print(response.message()));
                        handler.removeCallbacks(runnable);
                        runnable = null;
                    } else {
                        String errorMsg = response.errorBody() != null ? response.errorBody().string() : "No body";
                        runOnUiThread(() -> resultFieldFormatter.print(
                            "Reservation finalization failed with response: \n" + errorMsg));
                    }
                } catch (IOException e) {
                    throw rethrow(e);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                runOnUiThread(() -> resultFieldFormatter.print("Reservation finalization failed to call"));
            }
        });
        displayMessages();
    }

    private void restCancelPreAuthorisation() {
        // Cancels by sending a CAPTURE of zero with the chosen reason code name, under the same
        // requestId and references as restFinancialAdvice.
        paymentRestService.payment(
            new PaymentRequest.Builder()
                .terminalEnvironment(Environment.EVCHARGING.toString())
                .captureCancellationReasonCode(financialAdviceCancellationReasonCode.name())
                .currency("EUR")
                .requestId(previousPaymentId)
                .paymentType(Payment.Type.CAPTURE)
                .amount(BigDecimal.ZERO)
                .terminal(restTerminal)
                .authReference(tokenResult != null ? tokenResult.preAuthReference().authReference() : "")
                .authReferenceVersion(tokenResult != null ? tokenResult.preAuthReference().version() : "")
                .eReceipt(
                    new EReceipt(
                        Collections.singletonList("Welcome To My shop"),
                        null,
                        Collections.singletonList("Thank You For Coming")
                    )
                )
                .build()
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.code() == 200) {
                        System.out.println(response.body());
                        if (response.body() != null) {
                            runOnUiThread(() -> resultFieldFormatter.print(response.body().toString()));
                        }
                        if (response.errorBody() != null) {
                            final PaymentResponse paymentResponse = new Gson()
                                .fromJson(response.errorBody().string(), PaymentResponse.class);
                            runOnUiThread(() -> resultFieldFormatter.print(paymentResponse.toString()));
                        }
                        runOnUiThread(() -> resultFieldFormatter.print(response.message()));
                        handler.removeCallbacks(runnable);
                        runnable = null;
                    } else {
                        String errorMsg = response.errorBody() != null ? response.errorBody().string() : "No body";
                        runOnUiThread(() -> resultFieldFormatter.print(
                            "Reservation finalization failed with response: \n" + errorMsg));
                    }
                } catch (IOException e) {
                    throw rethrow(e);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                runOnUiThread(() -> resultFieldFormatter.print("Reservation finalization failed to call"));
            }
        });
        displayMessages();
    }

    /**
     * Shared handler for REST terminal actions. On 200 it parses the body into a TerminalResponse,
     * where a present error body overrides it because it is parsed last. It prints that response
     * or falls back to the HTTP message, then stops the poll.
     */
    private void terminalActionRestCall(Call<JsonObject> call) {
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    TerminalResponse terminalResponse = null;
                    if (response.body() != null) {
                        terminalResponse = new Gson().fromJson(response.body().toString(), TerminalResponse.class);
                    }
                    if (response.errorBody() != null) {
                        terminalResponse = new Gson().fromJson(response.errorBody().toString(), TerminalResponse.class);
                    }
                    if (terminalResponse != null) {
                        final TerminalResponse finalTerminalResponse = terminalResponse;
                        runOnUiThread(() -> resultFieldFormatter.print(finalTerminalResponse.toString()));
                    } else {
                        runOnUiThread(() -> resultFieldFormatter.print(response.message()));
                    }
                    // Other status codes leave the poll running and print nothing.
                    handler.removeCallbacks(runnable);
                    runnable = null;
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                System.out.println("Failed");
            }
        });
        // Each terminal action starts its own display-message poll after queueing the call.
        displayMessages();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original checked exception propagates unchanged; the return type lets callers write
        // throw rethrow(e).
        throw (T) thrown;
    }

    private void setPaymentAdministrationResult(
        PaymentAdministrationResult paymentAdministrationResult) {
        // Also called from the abort delegates, so the latest abort result overwrites the card
        // detection result.
        this.paymentAdministrationResult = paymentAdministrationResult;
    }

    private void setTokenResult(TokenResult tokenResult) {
        this.tokenResult = tokenResult;
    }

    private void financialAdvice(FinancialAdviceCancellationReasonCode reasonCode) {
        // Plain overload that sends no germanEichrecht data.
        financialAdvice(reasonCode, false);
    }

    private void financialAdvice(FinancialAdviceCancellationReasonCode reasonCode, boolean germanEichrecht) {
        // Needs the preAuthReference from an earlier pre-authorisation. A null reasonCode captures
        // the configured amount; any reason code sends EUR 0 and so cancels the reservation. For
        // example, with an amount of 10, null gives EUR 10 and any code gives EUR 0.
        initialisePaymentService();

        if (tokenResult != null && tokenResult.preAuthReference() != null) {

            FinancialAdviceRequest financialAdviceRequest = FinancialAdviceRequest.builder()
                .totalAmount(reasonCode == null ? Money.EUR(amount) : Money.EUR(0))
                .environment(Environment.EVCHARGING)
                .preAuthReferenceRequest(tokenResult.preAuthReference())
                .eReceiptAdditionalTextRequestList(eReceiptAdditionalTextRequest())
                .financialAdviceCancellationReasonCode(reasonCode)
                .germanEichrecht(germanEichrecht ? new GermanEichrecht("3031323334", "3031323334") : null)
                .build();

            // Sent through the current tokenDelegate, which the callers set up beforehand.
            paymentService
                .financialAdvice(sdkTerminal, financialAdviceRequest,
                    tokenDelegate);

        } else {
            // Without a pre-authorisation reference, only a toast is shown and no request is sent.
            Toast.makeText(this,
                "You can only perform a CardFinancialAdvice after having performed a CardPreAuthorisation",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wraps each line in blank lines and appends on the UI thread; the null check skips the write
     * if the view is not set yet.
     */
    private void log(final String line) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (resultTextField != null) {
                    resultTextField.append(String.format("\n\n%s\n\n", line));
                }
            }
        });
    }

    private void loadLastAppState() {
        // Reads state.json from the app's private files directory; a missing file throws
        // FileNotFoundException, which is caught below.
        String file = "state.json";
        String json = null;
        try {
            File jsonFile = this.getApplicationContext().getFileStreamPath(file);
            // The file length is cast to int and sizes the buffer; a single read call fills it.
            int size = (int) jsonFile.length();

            byte[] buffer = new byte[size];

            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(jsonFile));
            inputStream.read(buffer, 0, buffer.length);
            inputStream.close();
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
            json = new String(buffer);
        } catch (IOException e) {
            // On failure json stays null, so a fresh MapiDemoState is used instead.
            Log.e("UnAttendedTerminalActivity", "Unable to read previous app state");
        }
        // When no app state was stored before we need to create a new one
        appState = json != null ? new Gson().fromJson(json, MapiDemoState.class) : new MapiDemoState();
    }

    // ----------------
    // Options menu
    // ----------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared main menu, which offers settings and clearing the output.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the two known items here; any other item goes to the superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                // Opens the settings screen; onStart reloads the state when the user comes back.
                Intent intent = new Intent(this, UnAttendedSettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_clear_output:
                // Clears only the visible output; stored fields and running polls are kept.
                resultTextField.setText("");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshDisplayedSettings() {
        // When a hostname is stored, it becomes the REST base URL and the services are rebuilt
        // right after, so new requests go to that host.
        if (appState.getUnAttendedHostname("OPI-NL") != null) {
            RestClientProvider.instance().setBaseUrl(appState.getUnAttendedHostname("OPI-NL"));
            updateRestClientServices();
        }
        terminalIp = appState.getUnAttendedHostname("OPI-NL");
        // All three amounts are parsed into BigDecimal from the stored "OPI-NL" settings; a value
        // that cannot be parsed makes the constructor throw.
        amount = new BigDecimal(appState.getUnAttendedAmount("OPI-NL"));
        minimumAmount = new BigDecimal(appState.getUnAttendedMinimumAmount("OPI-NL"));
        totalAmount = new BigDecimal(appState.getUnAttendedTotalAmount("OPI-NL"));
        // Read last; onStart uses it right after this method returns to choose which terminal to
        // build.
        restApi = appState.getRestApi("OPI-NL");
    }

    private void initialisePaymentService() {
        // Created once and reused; later calls keep the existing instance.
        if (paymentService == null) {
            paymentService = new eu.elnerex.mapi.api.PaymentService();
        }
    }

    private void initTerminalService() {
        // Same lazy pattern: one TerminalApi serves every SDK terminal call.
        if (terminalService == null) {
            terminalService = new eu.elnerex.mapi.api.TerminalService();
        }
    }

    private void initialiseTokenService() {
        // Only cardValidation uses this lazily created token service.
        if (tokenService == null) {
            tokenService = new eu.elnerex.mapi.api.TokenService();
        }
    }

    private void updateRestClientServices() {
        // All three wrappers are created from RestClientProvider at call time, so calling this
        // again after setBaseUrl rebuilds them together.
        paymentRestService = new PaymentServiceImp(RestClientProvider.instance().createService(PaymentRestService.class));
        tokenRestService = new TokenServiceImp(RestClientProvider.instance().createService(TokenRestService.class));
        terminalRestService = new TerminalServiceImp(RestClientProvider.instance().createService(TerminalRestService.class));
    }
}
