/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

import lombok.ToString;

import java.math.BigDecimal;
import java.util.List;

@ToString
public class PaymentResponse {

    private String requestId;
    private String paymentType;
    private String result;
    private String state;
    private BigDecimal amount;
    private String currency;
    private String cardBrand;
    private String authReference;
    private String errorText;
    private List<String> receipt;
}
