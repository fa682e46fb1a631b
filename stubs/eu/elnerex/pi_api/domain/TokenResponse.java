/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

import lombok.ToString;

import java.math.BigDecimal;

@ToString
public class TokenResponse {

    private String result;
    private String tokenType;
    private String token;
    private String cardBrand;
    private BigDecimal amount;
    private String currency;
}
