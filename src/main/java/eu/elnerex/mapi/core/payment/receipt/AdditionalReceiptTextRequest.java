/*
 * Receipt text lines for a target device; Lombok generates no getters for them.
 */
package eu.elnerex.mapi.core.payment.receipt;

import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AdditionalReceiptTextRequest {
    private final ReceiptDeviceTarget target;
    private final List<String> text;
}
