/*
 * Passed to the delegates' print methods for journal, merchant, customer and DCC offer receipts.
 */
package eu.elnerex.mapi.core.payment;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A receipt printed by the terminal, as plain text lines, with its optional logo and barcode.
 */
@AllArgsConstructor
@ToString
public class PaymentReceipt {
    private final List<String> plainTextLines;
    /**
     * With no Accessors on the class, Lombok names these getLogo and getBarcode, while
     * plainTextLines is fluent. Logo's getters are getBitmap and getName; Barcode's are fluent.
     */
    @Getter
    private final Logo logo;
    @Getter
    private final Barcode barcode;

    public List<String> plainTextLines() {
        return plainTextLines;
    }

    @AllArgsConstructor
    @Getter
    @ToString
    public static class Logo {
        private final String bitmap;
        private final String name;
    }

    @AllArgsConstructor
    @Getter
    @Accessors(fluent = true)
    @ToString
    public static class Barcode {
        private final String type;
        private final String nr;
        private final String bitmap;
    }
}
