/*
 * Optional Flexo script and tunnel command; either, both or neither may be set.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class OnlineAgentRequest {
    private Flexo flexoRequest;
    private TunnelRequest tunnelRequest;
}
