package eu.elnerex.mapi.core.payment;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A receipt that the terminal hands over for electronic delivery instead of printing.
 */
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
@ToString
public class EReceiptRequest {
    private final String receiptType;
    private final List<String> lines;
}
