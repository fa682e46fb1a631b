/*
 * Robolectric tests that drive UnAttendedTerminalActivity against a local PaymentTerminal and
 * check the text each button writes to the screen's result field. Every test first calls open(),
 * which starts the terminal and saves a MapiDemoState for OPI-NL before it builds the activity;
 * stop() runs after each test. The click helpers pass a button and its expected texts to
 * Output.click and return the text it gives back. field() picks values out of that text, so later
 * steps can reuse ids from earlier answers.
 */
package demo.mapi.ccv.eu.mapi_demo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import demo.mapi.ccv.eu.mapi_demo.MapiDemoState;
import demo.mapi.ccv.eu.mapi_demo.R;
import demo.mapi.ccv.eu.mapi_demo.activities.attended.AttendedTerminalActivity;
import demo.mapi.ccv.eu.mapi_demo.activities.unattended.UnAttendedTerminalActivity;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import terminal.PaymentTerminal;

/**
 * The unattended screen with REST API off, through the payment library against the stand-in
 * terminal on port 4100 (compatibility port 4102).
 */
@RunWith(RobolectricTestRunner.class)
public class UnAttendedTerminalTest {

    /**
     * JUnit makes a new test object for each test method, so every test gets its own terminal
     * object on the same two ports, which is why stop() runs after each one.
     */
    private final PaymentTerminal terminal = new PaymentTerminal(4100, 4102);
    private UnAttendedTerminalActivity screen;

    /**
     * The terminal is started and the state saved before setup() creates the screen. Only the sale
     * amount differs between tests; the total of 40.00 is what a pre-authorisation later asks for.
     */
    private void open(String amount) throws Exception {
        terminal.start();
        MapiDemoState state = new MapiDemoState();
        state.setUnAttendedHostname("OPI-NL", "localhost");
        state.setUnAttendedAmount("OPI-NL", amount);
        state.setUnAttendedMinimumAmount("OPI-NL", "2.00");
        state.setUnAttendedTotalAmount("OPI-NL", "40.00");
        state.setRestApi("OPI-NL", false);
        // The attended screen, in single socket, is the other POS that keeps the terminal busy.
        state.setHostname("OPI-NL", "localhost");
        state.setSingleSocket("OPI-NL", true);
        state.setAmount("OPI-NL", "1.13");
        ScreensTest.saveState(state);
        screen = Robolectric.buildActivity(UnAttendedTerminalActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        terminal.stop();
    }

    private String click(int button, String... expected) throws InterruptedException {
        return click(screen.findViewById(button), expected);
    }

    private String click(View button, String... expected) throws InterruptedException {
        return Output.click(button, screen.resultTextField, expected);
    }

    /**
     * (?s) lets .* run across line breaks, and the greedy lead picks the last "name: " match. For
     * "stan: 000123" it gives 000123; if the name is absent, replaceAll finds no match and returns
     * the whole output.
     */
    private static String field(String output, String name) {
        return output.replaceAll("(?s).*\\b" + name + ": (\\w+).*", "$1");
    }

    @Test
    public void salesRecoveryLinkedSaleAndTotals() throws Exception {
        open("12.34");
        String sale = click(R.id.payment_deliverybox_success, "PaymentResult", "amount: EUR 12.34", "Goods Delivered");
        String requestId = field(sale, "requestId");
        String stan = field(sale, "stan");
        assertTrue(click(R.id.payment_recovery, "PaymentAdministrationService").contains("requestId=" + requestId));
        click(R.id.retrieve_last_ticket, "PaymentAdministrationService", "** COPY **", "STAN " + stan, "EUR 12.34");
        // The failed delivery is kept out of the later totals, which count only the four delivered
        // sales of this test.
        click(R.id.payment_deliverybox_failed, "Error: REQUEST_FAILED", "Goods not delivered: payment");
        click(R.id.payment_deliverybox_success_with_e_receipt, "lines=[Welcome To My shop", "Thank You For Coming", "PaymentResult");
        click(R.id.payment_deliverybox_success_german_eichrecht, "Meter 3031323334 - 3031323334", "amount: EUR 12.34");
        String detection = click(R.id.card_detection, "PaymentAdministrationResult", "state: SUCCESS");
        // The card detection's requestId is expected back as this sale's referenceNumber.
        click(R.id.payment_deliverybox_success, "referenceNumber: " + field(detection, "requestId"), "amount: EUR 12.34");

        // Four sales of 12.34 give 49.36, and BigDecimal keeps scale 2, so the text ends
        // "totalAmount=49.36".
        String totals = "transactionCount=4, totalAmount=" + new BigDecimal("12.34").multiply(BigDecimal.valueOf(4));
        click(R.id.get_transaction_overview, totals);
        // The partial closing must leave the totals in place, since the full closing still reports
        // them. Only the full closing clears them, as the last overview checks.
        click(R.id.perform_partial_period_closing, "PARTIAL PERIOD CLOSING", totals);
        click(R.id.perform_period_closing, "Totals cleared", totals);
        click(R.id.get_transaction_overview, "transactionCount=0, totalAmount=0");
    }

    @Test
    public void preAuthorisationsCaptureCancelAndCardAccess() throws Exception {
        open("12.34");
        click(R.id.pre_authorisation, "amount: EUR 40.00", "authReference=PA000001, version=1");
        click(R.id.retrieve_open_pre_authorisations, "OpenPreAuthorisation(stan=1", "amount=EUR 40.00");
        click(R.id.financial_advice, "amount=EUR 12.34", "Capture of 1");
        // A second advice on the same reservation is expected to fail once that reservation has
        // been captured.
        click(R.id.financial_advice, "Error: REQUEST_FAILED");
        click(R.id.pre_authorisation_mifare_cards, "authReference=PA000003", "CardUUID: 04A1B2C3D4E5F6");
        click(R.id.financial_advice_german_eichrecht, "Capture of 3", "Meter 3031323334 - 3031323334", "amount=EUR 12.34");
        click(R.id.pre_authorisation, "authReference=PA000005");
        screen.findViewById(R.id.cancel_pre_authorisation).performClick();
        // idle() runs the queued main-looper work, so the dialog exists before getLatestDialog()
        // reads it. Confirming with no reason chosen must only show the toast.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Please choose a cancel reason"));

        // The terminal is busy with the other POS's sale, so the cancellation is retried.
        AttendedTerminalActivity otherPos = Robolectric.buildActivity(AttendedTerminalActivity.class).setup().get();
        // Waiting for "Present card" keeps this sale open on the terminal while the cancellation
        // is sent.
        Output.click(otherPos.startButton, otherPos.resultTextField, "Present card");
        screen.findViewById(R.id.cancel_pre_authorisation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second reason in the list; the later result names it CHARGING_FAILED.
        shadowOf(reasons.getListView()).performItemClick(1);
        click(reasons.getButton(AlertDialog.BUTTON_POSITIVE), "Error: REQUEST_FAILED");
        otherPos.findViewById(R.id.abort_button).performClick();
        Output.await(otherPos.resultTextField, 0, "aborted by the POS");
        // from holds the result text's length at this point and is passed to Output.await along
        // with the texts of the retried cancellation. The ten-second sleep gives the retry time to
        // run after the other POS has aborted.
        int from = screen.resultTextField.length();
        Thread.sleep(10000);
        Output.await(screen.resultTextField, from, "Pre-authorisation 5 cancelled: CHARGING_FAILED", "amount=EUR 0.00");

        click(R.id.card_validation, "TokenResult", "token=CT");
        click(R.id.read_card_uid_flexo, "CardUUID: 04A1B2C3D4E5F6", "PaymentAdministrationResult{");
        click(R.id.read_card_uid_card_tunnel, "CardUUID: 04A1B2C3D4E5F6", "PaymentAdministrationResult{");
        click(R.id.apdu_card_tunnel, "TunnelResponse(response=04A1B2C3D4E5F69000)");
        click(R.id.card_circuits, "CardCircuits(name=MAESTRO", "name=VISA");
        click(R.id.status, "TerminalConfiguration(status=WAITING_FOR_FOLLOW_UP");
    }

    @Test
    public void abortsStopARunningSaleAndAnUnreachableTerminalIsAnError() throws Exception {
        open("1.13");
        for (int abort : new int[] {R.id.silent_abort, R.id.silent_abort_on_new_connection, R.id.normal_abort}) {
            click(R.id.payment_deliverybox_success, "Customer Display MainText: We will use your");
            String aborted = click(abort, "Error: ABORTED", "state: SUCCESS", "aborted by the POS");
            // Only the two silent aborts are expected to mark their output with "(silent)".
            assertEquals(abort != R.id.normal_abort, aborted.contains("(silent)"));
        }
        // With no sale running, an abort has nothing to stop and must fail.
        click(R.id.silent_abort, "Error: REQUEST_FAILED", "No request to abort");
        terminal.stop();
        click(R.id.status, "Error: TERMINAL_UNREACHABLE");
    }
}
