/*
 * Runs the attended screen's flows under Robolectric against a PaymentTerminal and checks what
 * each flow writes to the output. The terminal is started before each test and stopped after it. A
 * test calls open, which writes a MapiDemoState, so that the activity built next reads those
 * settings. Flows are then picked from the bottom sheet with choose and run through start, click,
 * answer and cancel. These helpers alternate 20 ms sleeps with idling the main looper until the
 * expected texts or dialogs show up. Several tests pull an approval code out of one flow's output
 * and type it into a later flow's dialog.
 */
package demo.mapi.ccv.eu.mapi_demo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import demo.mapi.ccv.eu.mapi_demo.MapiDemoState;
import demo.mapi.ccv.eu.mapi_demo.R;
import demo.mapi.ccv.eu.mapi_demo.activities.attended.AttendedTerminalActivity;
import demo.mapi.ccv.eu.mapi_demo.activities.unattended.UnAttendedTerminalActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import terminal.PaymentTerminal;

/**
 * The attended screen runs its flows, chosen from the flow sheet and started with Start, through
 * the payment library against the stand-in terminal on the ports of the settings (4100, 4102).
 */
@RunWith(RobolectricTestRunner.class)
public class AttendedTerminalTest {

    /** Flows that ask the cashier for the transaction first; the dialog tests run them. */
    private static final List<String> DIALOG_FLOWS = Arrays.asList("Void with user input", "Void with user input with token",
            "External void", "Authorisation by voice", "Extended authorisation", "Capture", "Extended capture");

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own terminal on
     * these two ports.
     */
    private final PaymentTerminal terminal = new PaymentTerminal(4100, 4102);
    private AttendedTerminalActivity screen;

    @Before
    public void start() throws Exception {
        // This runs before the test body, so the terminal is already listening when open builds
        // the screen.
        terminal.start();
    }

    /**
     * Same as the three-argument open, with single-socket mode off.
     */
    private void open(String dialect, String amount) throws Exception {
        open(dialect, amount, false);
    }

    private void open(String dialect, String amount, boolean singleSocket) throws Exception {
        MapiDemoState state = new MapiDemoState();
        // Settings are stored per dialect, so every setter gets the dialect, and the last line
        // saves them before the screen is built.
        state.setSingleSocket(dialect, singleSocket);
        // This makes the dialect the selected one, so the screen uses the values set below for it.
        state.selectedOpiProtocol(dialect);
        state.setHostname(dialect, "localhost");
        state.setUnAttendedHostname(dialect, "localhost");
        state.setTransactionId(dialect, "1");
        state.setAmount(dialect, amount);
        // The state must be on disk before buildActivity, because the screen loads state.json when
        // it is set up.
        ScreensTest.saveState(state);
        // setup() takes the activity through create, start and resume, so its views and saved
        // values are ready on return.
        screen = Robolectric.buildActivity(AttendedTerminalActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        terminal.stop();
    }

    /**
     * This opens the flow sheet and clicks the button whose label equals the flow. If the flow is
     * not in the sheet, it throws instead of running some other flow.
     */
    private void choose(String flow) {
        screen.findViewById(R.id.opi_flow_options_button).performClick();
        // The sheet opened by the click above is the most recent dialog.
        LinearLayout buttons = ShadowDialog.getLatestDialog().findViewById(R.id.lnrlyot_bottomsheets);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(flow)) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("No flow " + flow);
    }

    /** Chooses the flow and presses Start; see click. */
    private String start(String flow, String... expected) throws InterruptedException {
        choose(flow);
        return click(screen.startButton, expected);
    }

    /**
     * Clicks on a cleared output; where texts are expected, waits until the output shows each
     * and the flow has ended.
     */
    private String click(View button, String... expected) throws InterruptedException {
        // Clearing the output first makes Output.click measure from offset 0, so the returned text
        // is the whole output of this click.
        screen.resultTextField.setText("");
        String output = Output.click(button, screen.resultTextField, expected);
        // This waits for the end of the flow for up to 500 rounds of 20 ms, about 10 s. The wait
        // is skipped when no text is expected, so cancel and the abort test can return while a
        // flow still runs.
        for (int i = 0; i < 500 && expected.length > 0 && !flowEnded(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Without expected texts this passes whether or not the flow has ended.
        assertTrue(expected.length == 0 || flowEnded());
        return output;
    }

    private void cancel() throws InterruptedException {
        // No text is expected, so this returns without waiting for the flow to end; callers check
        // afterwards with flowEnded or assertNothingSent.
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    /** Runs the main looper for a second; the output must stay empty meanwhile. */
    private void assertNothingSent() throws InterruptedException {
        // 50 rounds of 20 ms keep the looper running for about a second, so a request sent late
        // would still reach the output.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("", screen.resultTextField.getText().toString());
    }

    /** Waits for the dialog that the flow shows. */
    private AlertDialog dialog() throws InterruptedException {
        // The looper is idled before each check, so a dialog posted to it gets shown. This gives
        // up after about 10 s.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The instanceof check skips the flow sheet, which is a BottomSheetDialog and not an
            // AlertDialog. The isShowing check skips dialogs that were already dismissed.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No dialog");
    }

    /** Types the text (where the dialog has a field) and presses OK; waits for the texts. */
    private String answer(String text, String... expected) throws InterruptedException {
        AlertDialog dialog = dialog();
        // The search covers the dialog's whole view tree. The result is null for dialogs that show
        // only a message and buttons, and then the text is ignored.
        EditText field = field(dialog.getWindow().getDecorView());
        if (field != null) {
            field.setText(text);
        }
        return click(dialog.getButton(AlertDialog.BUTTON_POSITIVE), expected);
    }

    private String message() throws InterruptedException {
        // android.R.id.message is the view in which AlertDialog shows its message text.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * This searches depth-first in child order and returns the first EditText found, or null when
     * the tree has none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = field(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    private boolean flowEnded() {
        // The flow layout is visible again once a flow has finished, so the tests use it as the
        // sign that nothing is running.
        return screen.opiFlowLayout.getVisibility() == View.VISIBLE;
    }

    private static String approval(String output, String stan) {
        // (?s) lets .* cross line ends, so the whole output is replaced by the digits after "STAN
        // <stan>  APPROVAL ", with two spaces. For example, "...STAN 1  APPROVAL 123456\n..."
        // gives "123456". If the pattern is absent, the output comes back unchanged.
        return output.replaceAll("(?s).*STAN " + stan + "  APPROVAL (\\d+).*", "$1");
    }

    @Test
    public void everyFlowOfEachDialectRunsToItsEnd() throws Exception {
        // The string arrays and the dialect names are paired by index.
        int[] arrays = {R.array.flows_array_opi_nl, R.array.flows_array_opi_ch, R.array.flows_array_opi_de};
        String[] dialects = {"OPI-NL", "OPI-CH", "OPI-DE"};
        for (int d = 0; d < dialects.length; d++) {
            open(dialects[d], "10.00");
            for (String flow : screen.getResources().getStringArray(arrays[d])) {
                // Flows that need typed values are skipped here; the dialog tests below cover
                // them.
                if (DIALOG_FLOWS.contains(flow)) {
                    continue;
                }
                choose(flow);
                screen.resultTextField.setText("");
                // The dialog showing now is remembered, so only a dialog that appears after Start
                // gets answered.
                Dialog answered = ShadowDialog.getLatestDialog();
                screen.startButton.performClick();
                // Each flow gets up to 300 rounds of 20 ms, about 6 s, to end.
                for (int i = 0; i < 300 && !flowEnded(); i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                    // Any dialog that opens during the flow is answered with "1". answer is given
                    // no expected texts, so it does not wait, and the loop keeps checking for the
                    // end.
                    if (ShadowDialog.getLatestDialog() != answered && ShadowDialog.getLatestDialog().isShowing()) {
                        answered = dialog();
                        answer("1");
                    }
                }
                assertTrue(dialects[d] + " " + flow + " ended", flowEnded());
                assertFalse(dialects[d] + " " + flow + " printed", screen.resultTextField.getText().toString().isEmpty());
            }
        }
    }

    @Test
    public void paymentsRefundsVoidAndTotalsComeFromTheAmount() throws Exception {
        // The amount 12.34 reappears in the payment and refund output and in the overview total.
        open("OPI-NL", "12.34");
        start("Payment", "EUR 12.34", "STAN 1  APPROVAL", "amount: EUR 12.34");
        // The STAN numbers count up across the flows of one test, because the terminal lives for
        // the whole test.
        start("Payment not delivered", "Goods not delivered: payment 2 reversed");
        start("Payment delivered", "STAN 3  APPROVAL", "Goods delivered");
        start("Void", "Reversal of 1", "requestType: PaymentReversal");
        start("Refund", "PAYMENTREFUND", "EUR 12.34");
        start("Payment with token", "Refund to token");
        start("Transaction overview", "transactionCount=3, totalAmount=-12.34");
        start("Repeat last message", "result: PaymentResult", "approvalCode=");
        start("Retrieve last ticket", "** COPY **", "Refund to token");
        // Period closing clears the totals, so the later overview counts zero transactions.
        start("Period closing", "PERIOD CLOSING", "Count 3", "Total -12.34", "Totals cleared");
        start("Ticket period closing", "** COPY **", "PERIOD CLOSING");
        start("Transaction overview", "transactionCount=0, totalAmount=0");
    }

    @Test
    public void voidDialogsSendWhatWasTypedAndEndWithoutARequestWhenCancelled() throws Exception {
        open("OPI-NL", "12.34");
        // Cancelling the first dialog of the external void must end the flow.
        start("External void");
        cancel();
        assertTrue(flowEnded());

        String sale = start("Payment", "STAN 1  APPROVAL");
        start("External void");
        // External void asks three questions in turn: the STAN, the approval code read from the
        // sale's output, and a last one answered empty.
        answer("1");
        answer(approval(sale, "1"));
        answer("", "Reversal of 1", "approvalCode: ");
        assertTrue(flowEnded());

        // The sale after one reversal has STAN 3, so this terminal gives each reversal a STAN as
        // well.
        sale = start("Payment", "STAN 3  APPROVAL");
        start("Void with user input");
        answer(approval(sale, "3"), "Reversal of 3");
        sale = start("Payment", "STAN 5  APPROVAL");
        start("Void with user input with token");
        answer(approval(sale, "5"), "Reversal of 5");

        sale = start("Payment", "STAN 7  APPROVAL");
        start("External void");
        answer("7");
        answer(approval(sale, "7"));
        answer("", "Reversal of 7");
        // After the last answer of the external void, no dialog stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        start("Void with user input");
        cancel();
        // Cancelling the void dialog must not send a reversal, so the cleared output stays empty.
        assertNothingSent();
    }

    @Test
    public void authoriseCaptureAndVoiceSendWhatWasTyped() throws Exception {
        open("OPI-NL", "20.00");
        // An empty approval code in Capture shows a toast and ends the flow.
        start("Capture");
        answer("1");
        answer("");
        assertTrue(ShadowToast.showedToast("Input is empty"));
        assertTrue(flowEnded());

        String authorised = start("Authorise", "Pre-authorisation PA000001", "STAN 1  APPROVAL");
        start("Extended authorisation");
        answer("1");
        // The extension is by the screen amount of 20.00.
        answer(approval(authorised, "1"), "Extended by EUR 20.00");
        start("Extended capture");
        answer("1");
        answer(approval(authorised, "1"), "Capture of 1", "EUR 20.00 stays authorised");
        start("Capture");
        answer("1");
        answer(approval(authorised, "1"), "Capture of 1", "Pre-authorisation closed");
        start("Capture");
        answer("1");
        // The Back key must send nothing and must leave a dialog showing, because cancel next has
        // to find one.
        dialog().onBackPressed();
        assertNothingSent();
        cancel();
        assertNothingSent();
        start("Capture");
        // An empty second answer ends the capture without a request.
        answer("1");
        answer("");
        assertNothingSent();
        assertTrue(flowEnded());

        start("Authorisation by voice");
        answer("VOICE42", "Authorised by voice", "approvalCode: VOICE42");
        start("Authorisation by voice");
        cancel();
        assertTrue(flowEnded());

        // Spinner index 1 is CHF, as the next expected text shows.
        screen.currencySpinner.setSelection(1);
        start("Authorise", "CHF 20.00");
        // A second screen, the unattended one, lists the open pre-authorisations of the same
        // terminal, including the CHF one just made.
        UnAttendedTerminalActivity unattended = Robolectric.buildActivity(UnAttendedTerminalActivity.class).setup().get();
        Output.click(unattended.findViewById(R.id.retrieve_open_pre_authorisations), unattended.resultTextField, "amount=CHF 20.00");
    }

    @Test
    public void reservationsAreAdjustedAndCaptured() throws Exception {
        open("OPI-NL", "30.00");
        start("Card reservation", "CARDRESERVATION", "EUR 30.00", "STAN 1");
        // The amount is edited in the field before Start, so the next flow reads the new value.
        screen.amount.setText("45.00");
        start("Reservation adjustment", "Adjusted from EUR 30.00", "EUR 45.00");
        start("Reservation adjustment without card", "Adjusted from EUR 45.00");
        screen.amount.setText("50.00");
        // 50.00 is above the reserved 45.00, so the sale is refused.
        start("Sale after reservation", "Amount exceeds the reservation of EUR 45.00");
        screen.amount.setText("40.00");
        start("Sale after reservation no card", "Reservation 1 captured", "EUR 40.00");
        // The capture at 40.00 used STAN 2, so the new reservation is STAN 3.
        start("Card reservation", "STAN 3");
        start("Sale after reservation", "Reservation 3 captured");
    }

    @Test
    public void cashierAndTerminalQuestionsAreAnswered() throws Exception {
        open("OPI-NL", "10.00");
        start("Terminal menu");
        // The menu lists numbered options, and each answer selects one by its number.
        assertEquals("1 Floor limit\n2 Tip percentage\n", message());
        answer("2");
        answer("15", "Tip percentage 15");
        start("Terminal menu");
        answer("1");
        answer("37.50", "Floor limit EUR 37.50");
        start("Initialisation");
        // A null text is fine: a dialog without a field ignores it, and a field is set empty.
        answer(null, "Terminal initialised");
        start("Check password manager");
        answer("1234", "passwordCheck: PASSED", "passwordLevel: MANAGER");
        start("Show service menu");
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE), "GetChar cancelled");

        start("Terminal menu");
        // Input that is not a whole number gives a toast and leaves the flow open, and only the
        // abort button then ends it.
        answer("1.5");
        assertTrue(ShadowToast.showedToast("Please enter a whole number"));
        assertFalse(flowEnded());
        click(screen.findViewById(R.id.abort_button), "aborted by the POS");
        assertTrue(flowEnded());
        start("Terminal menu");
        answer("1");
        answer("1.234");
        assertTrue(ShadowToast.showedToast("Please enter an amount"));
        click(screen.findViewById(R.id.abort_button), "aborted by the POS");

        // Reopening with OPI-DE replaces the screen, and the terminal keeps running.
        open("OPI-DE", "10.00");
        start("Terminal menu");
        assertTrue(message().contains("Tip percentage"));
        answer("2");
        answer("20", "Tip percentage 20");
        start("Factory reset");
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE), "Not confirmed: Erase the journal and all settings?");
    }

    @Test
    public void abortButtonsEndAWaitingPaymentAndAPrintFailureOffersTheReprint() throws Exception {
        // Single-socket mode is on. With this amount the payment stops at "Present card", where
        // each abort button is tried in turn.
        open("OPI-NL", "1.13", true);
        for (int abort : new int[] {R.id.abort_button, R.id.abort_on_new_connection_button}) {
            choose("Payment");
            // No texts are expected, so this returns while the payment is still waiting.
            click(screen.startButton);
            // This offset is 0 because click cleared the output.
            Output.await(screen.resultTextField, 0, "Present card");
            click(screen.findViewById(abort), "aborted by the POS", "state: SUCCESS");
            assertTrue(flowEnded());
        }
        // With no flow running, Silent abort reports that there is nothing to abort.
        start("Silent abort", "No request to abort");

        screen.amount.setText("8.88");
        // With 8.88 the receipt fails to print, and a reprint dialog follows.
        start("Payment", "Receipt not printed");
        AlertDialog reprint = dialog();
        assertTrue(reprint.isShowing());
        click(reprint.getButton(AlertDialog.BUTTON_POSITIVE), "** COPY **", "EUR 8.88", "state: SUCCESS");

        // The request id of the failed payment is pulled from its output to check the recovery
        // below.
        String id = start("Payment", "Receipt not printed").replaceAll("(?s).*requestId: (\\d+).*", "$1");
        cancel();
        // A new activity instance stands for a restart of the screen before the recovery
        // verification.
        screen = Robolectric.buildActivity(AttendedTerminalActivity.class).setup().get();
        start("Recovery verification", "requestId=" + id, "errorText=Receipt not printed");
        screen.amount.setText("1.13");
        choose("Payment");
        click(screen.startButton);
        Output.await(screen.resultTextField, 0, "Present card");
        // The screen is rebuilt while a payment is still waiting, which cuts that connection.
        screen = Robolectric.buildActivity(AttendedTerminalActivity.class).setup().get();
        start("Recovery verification TCP comm error", "errorText=Connection cut by request");
        // Once the terminal is stopped, Status reports that it cannot be reached.
        terminal.stop();
        start("Status", "The terminal could not be reached");
    }

    @Test
    public void cardAndAgentFlowsComputeFromTheAmount() throws Exception {
        open("OPI-CH", "12.34");
        // The total is split into two rates: 5.55 + 6.79 = 12.34.
        start("Terminal command PPST", "Total EUR 12.34", "Reduced rate EUR 5.55", "Standard rate EUR 6.79");
        start("Terminal command PPC", "PREPAID TOP-UP EUR 12.34", "Serial ABC1234567890");
        // Spinner index 1 is CHF, as the gift card output shows.
        screen.currencySpinner.setSelection(1);
        start("Gift card activation", "Gift card balance CHF 12.34");
        start("Gift card balance inquiry", "Balance CHF 12.34");
        start("Card read secure ID", "cardPAN=************1234", "secureId=SID");
        start("Online agent request", "MiFare Contactless / Transactie akkoord");
        start("Account verification", "cardCircuit: MAESTRO");
    }

    @Test
    public void amountAndCurrencyComeBackOnTheNextStartAndAVoidKeepsTheSalesCurrency() throws Exception {
        open("OPI-NL", "10.00");
        // The amount and currency set here are stored when the flow starts, and a new screen shows
        // them again.
        screen.amount.setText("3.21");
        // Spinner index 2 is USD.
        screen.currencySpinner.setSelection(2);
        start("Payment", "USD 3.21");
        screen = Robolectric.buildActivity(AttendedTerminalActivity.class).setup().get();
        assertEquals("3.21", screen.amount.getText().toString());
        assertEquals("USD", screen.currencySpinner.getSelectedItem());
        // The void still reverses 3.21 USD with the amount field empty, so it takes its amount and
        // currency from the sale.
        screen.amount.setText("");
        start("Void", "Reversal of 1", "USD 3.21");
        // A payment with an empty amount is refused with a toast.
        start("Payment");
        assertTrue(ShadowToast.showedToast("Please enter an amount"));
        // Capture with an empty amount must still end the flow.
        start("Capture");
        assertTrue(flowEnded());
    }
}
