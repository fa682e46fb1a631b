/*
 * Either passes the cashier's input on or aborts the pending request.
 */
package eu.elnerex.mapi.core;

public interface InputCallback {
    void passInput(CashierInputCallback cashierInputCallback);

    void abort();
}
