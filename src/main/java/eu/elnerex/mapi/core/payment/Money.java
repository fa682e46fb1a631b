/*
 * An amount paired with its currency. The EUR factories fix the currency to euro, and the double
 * version goes through BigDecimal.valueOf, so 12.5 stays 12.5 instead of the double's long binary
 * expansion.
 */
package eu.elnerex.mapi.core.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class Money {

    private static final Currency EURO = Currency.getInstance("EUR");

    private final BigDecimal amount;
    private final Currency currency;

    public Money(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public static Money EUR(double amount) {
        return EUR(BigDecimal.valueOf(amount));
    }

    public static Money EUR(BigDecimal amount) {
        return new Money(amount, EURO);
    }

    @Override
    public String toString() {
        // Rounds half up to the currency's usual digits for display only: an amount of 12.345
        // shows as EUR 12.35, while amount() still returns 12.345.
        return currency.getCurrencyCode() + " " + amount.setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_UP).toPlainString();
    }
}
