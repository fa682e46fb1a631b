package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.machine.InputCommandCallback;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.TextLine;

import java.util.List;

/**
 * What the terminal shows, prints and asks while a request runs; every delegate receives it. A
 * question that the delegate does not answer is aborted, so the request does not wait forever.
 */
public interface DeviceDelegate {

    void onError(Error error);

    default void showTerminalOutputLines(List<TextLine> lines) {
    }

    default void showOnCustomerDisplay(MainTextRequest mainTextRequest, DisplayTextRequest displayTextRequest) {
    }

    default void printJournalReceipt(PaymentReceipt receipt) {
    }

    default void printMerchantReceiptAndSignature(PaymentReceipt receipt) {
    }

    default void printCustomerReceiptAndSignature(PaymentReceipt receipt) {
    }

    default void eReceipt(EReceiptRequest eReceiptRequest) {
    }

    default void storeEJournal(String eJournal) {
    }

    default void cardUID(String cardUID) {
    }

    default void askCashierInput(CashierInput input, InputCallback callback) {
        callback.abort();
    }

    default void inputCommand(List<String> outputLines, String command, int commandId, InputCommandCallback callback) {
        callback.input("");
    }
}
