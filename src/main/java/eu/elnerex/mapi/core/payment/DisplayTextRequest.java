/*
 * Immutable text that DeviceDelegate.showOnCustomerDisplay receives alongside the main text.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Getter
@Accessors(fluent = true)
@ToString
public class DisplayTextRequest {
    private final String text;
}
