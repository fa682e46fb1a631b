/*
 * Runs the unattended screen with the REST API switched on against a RestServer. Before each test
 * the OPI-NL unattended settings are written to state.json, and then the screen is built so it
 * reads them. Each test clicks buttons through Output.click and checks the text each click adds to
 * the output. Some tests pull an id or reference out of one reply and look for it in a later one.
 * One test also sends a sale from a second client to check the status polling.
 */
package demo.mapi.ccv.eu.mapi_demo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import demo.mapi.ccv.eu.mapi_demo.MapiDemoState;
import demo.mapi.ccv.eu.mapi_demo.R;
import demo.mapi.ccv.eu.mapi_demo.activities.unattended.UnAttendedTerminalActivity;

import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.pi_api.RestClientProvider;
import eu.elnerex.pi_api.domain.PaymentRequest;
import eu.elnerex.pi_api.retrofit.PaymentRestService;
import eu.elnerex.pi_api.service.PaymentServiceImp;

import java.math.BigDecimal;
import java.time.Duration;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import restserver.RestServer;

/**
 * The unattended screen with REST API on, against the stand-in REST server.
 */
@RunWith(RobolectricTestRunner.class)
public class UnAttendedRestTest {

    /**
     * A new RestServer is made for each test instance and stopped after each test.
     */
    private final RestServer server = new RestServer();
    private UnAttendedTerminalActivity screen;

    @Before
    public void start() throws Exception {
        // The server listens on the default port defined by the REST client library.
        server.start(RestClientProvider.DEFAULT_PORT);
        MapiDemoState state = new MapiDemoState();
        state.setUnAttendedHostname("OPI-NL", "localhost");
        // These amounts come back in the replies: 12.50 for each sale, 40.00 as the reserved
        // amount, and 2.00 as the minimum capture amount.
        state.setUnAttendedAmount("OPI-NL", "12.50");
        state.setUnAttendedMinimumAmount("OPI-NL", "2.00");
        state.setUnAttendedTotalAmount("OPI-NL", "40.00");
        state.setRestApi("OPI-NL", true);
        ScreensTest.saveState(state);
        screen = Robolectric.buildActivity(UnAttendedTerminalActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The button is given by view id and looked up on the screen.
     */
    private String click(int button, String... expected) throws InterruptedException {
        return Output.click(screen.findViewById(button), screen.resultTextField, expected);
    }

    @Test
    public void deliveryBoxSalesThenRecoveryAndLastTicket() throws Exception {
        String paid = click(R.id.payment_deliverybox_success, "state=PAID", "amount=12.50", "result=SUCCESS");
        // (?s) lets .* cross line ends, so only the digits after "requestId=" are kept. The
        // recovery reply must contain them.
        String requestId = paid.replaceAll("(?s).*requestId=(\\d+).*", "$1");
        assertTrue(click(R.id.payment_recovery, "paymentRecovery").contains(requestId));
        assertTrue(click(R.id.retrieve_last_ticket, "retrieveLastTicket").contains("SALE EUR 12.50"));
        click(R.id.payment_deliverybox_failed, "state=REVERSED", "result=FAILURE");
        click(R.id.payment_deliverybox_success_with_e_receipt, "state=PAID", "Welcome To My shop", "Thank You For Coming");
    }

    @Test
    public void preAuthorisationThenCaptureOrCancellation() throws Exception {
        String reserved = click(R.id.pre_authorisation, "\"state\":\"RESERVED\"", "\"amount\":40.00", "\"minimumCaptureAmount\":2.00");
        // The reference from the reservation must appear in the capture. A second capture then
        // finds no open reservation for it.
        String reference = reserved.replaceAll("(?s).*\"authReference\":\"(\\w+)\".*", "$1");
        String captured = click(R.id.financial_advice, "\"state\":\"CAPTURED\"", "\"reservedAmount\":40.00");
        assertTrue(captured.contains(reference));
        click(R.id.financial_advice, "no open reservation " + reference);

        click(R.id.pre_authorisation_mifare_cards, "\"state\":\"RESERVED\"", "\"cardUid\"");
        screen.findViewById(R.id.cancel_pre_authorisation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Please choose a cancel reason"));
        screen.findViewById(R.id.cancel_pre_authorisation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the reason list is sent as CHARGING_FAILED, and the cancelled reservation
        // reports amount 0.
        shadowOf(reasons.getListView()).performItemClick(1);
        Output.click(reasons.getButton(AlertDialog.BUTTON_POSITIVE), screen.resultTextField, "\"state\":\"CANCELLED\"", "\"captureCancellationReasonCode\":\"CHARGING_FAILED\"", "\"amount\":0");
    }

    @Test
    public void terminalActionsAnswerFromTheServersJournal() throws Exception {
        click(R.id.payment_deliverybox_success, "state=PAID");
        click(R.id.get_transaction_overview, "transactionOverview", "\"SALE EUR\":{\"count\":1,\"amount\":12.50}");
        // Period closing returns the totals and clears them, so the next overview has no sales.
        click(R.id.perform_period_closing, "periodClosing", "\"SALE EUR\":{\"count\":1,\"amount\":12.50}");
        assertFalse(click(R.id.get_transaction_overview, "transactionOverview").contains("SALE EUR"));
        click(R.id.card_circuits, "brands", "MAESTRO", "VISA");
        click(R.id.read_card_uid_flexo, "readMifareUID", "cardUid");
        click(R.id.card_detection, "TokenResponse(result=SUCCESS, tokenType=CARD", "amount=40.00");
        click(R.id.status, "\"state\":\"IDLE\"", "\"payments\":1");
    }

    @Test
    public void displayPollShowsTheWaitingSaleUntilTheActionEndsAndAbortsEndTheSale() throws Exception {
        // A second client posts a 5.00 EUR sale straight to the server. The server answers 201 and
        // stays busy with that sale.
        PaymentServiceImp otherPos = new PaymentServiceImp(RestClientProvider.instance().createService(PaymentRestService.class));
        assertEquals(201, otherPos.payment(new PaymentRequest.Builder().paymentType(Payment.Type.SALE).requestId("77")
                .amount(new BigDecimal("5.00")).currency("EUR").build()).execute().code());
        // The first action's poll is replaced by the second's; each is stopped with its action.
        int start = screen.resultTextField.length();
        // Two status clicks in a row: the second click's output is awaited, and then the loop
        // waits until two BUSY states have been shown.
        screen.findViewById(R.id.status).performClick();
        click(R.id.status, "\"state\":\"BUSY\"", "EUR 5.00 authorised: waiting for the delivery box");
        String shown = "";
        // This gives up after 500 rounds of 20 ms if fewer than two BUSY states appear.
        for (int i = 0; i < 500 && StringUtils.countMatches(shown, "\"state\":\"BUSY\"") < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shown = screen.resultTextField.getText().toString().substring(start);
        }
        // The waiting-sale text must appear only once.
        assertEquals(1, StringUtils.countMatches(shown, "waiting for the delivery box"));
        int from = screen.resultTextField.length();
        // idleFor runs the looper's delayed messages 25 s ahead. If the output length does not
        // change, no poll is still posting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(from, screen.resultTextField.length());

        screen.findViewById(R.id.silent_abort).performClick();
        String status = "";
        // After the silent abort, status is asked up to 20 times until the server reports IDLE.
        for (int i = 0; i < 20 && !status.contains("IDLE"); i++) {
            status = click(R.id.status, "requestType=status");
        }
        assertTrue(status.contains("\"state\":\"IDLE\""));
        // Card validation and normal abort are not available over REST, and each answers with a
        // toast.
        screen.findViewById(R.id.card_validation).performClick();
        assertEquals("This feature is currently not yet in the rest interface", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.normal_abort).performClick();
        assertEquals("Normal abort not possible via Rest API", ShadowToast.getTextOfLatestToast());
    }
}
