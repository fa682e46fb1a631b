package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The metering data that German calibration law asks a charge receipt to carry.
 */
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
@ToString
public class GermanEichrecht {
    private final String startValue;
    private final String endValue;
}
