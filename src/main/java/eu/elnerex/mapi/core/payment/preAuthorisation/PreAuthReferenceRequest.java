/*
 * A pre-authorisation reference with its version, built by Lombok's builder and read through
 * fluent getters.
 */
package eu.elnerex.mapi.core.payment.preAuthorisation;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class PreAuthReferenceRequest {
    private String authReference;
    private String version;
}
