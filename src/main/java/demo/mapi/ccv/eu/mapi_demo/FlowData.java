package demo.mapi.ccv.eu.mapi_demo;

import eu.elnerex.mapi.core.payment.Money;

/**
 * The input of a flow as the attended screen holds it.
 */
public interface FlowData {

    Money getAmount();

    boolean hasAmount();

    int getPort();

    int getCompatibilityPort();

    String getReceiptNumber();

    Integer getReferenceNumber();

    String getTransactionId();
}
