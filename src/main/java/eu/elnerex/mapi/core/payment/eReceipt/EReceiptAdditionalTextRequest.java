/*
 * Lines to add at an e-receipt's header or footer; OpiRequest.receiptTexts sends each line as its
 * own ReceiptText element.
 */
package eu.elnerex.mapi.core.payment.eReceipt;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Getter
@Accessors(fluent = true)
@ToString
public class EReceiptAdditionalTextRequest {
    private final EReceiptTextPlacement placement;
    private final List<String> text;
}
