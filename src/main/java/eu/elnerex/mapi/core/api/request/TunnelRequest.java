package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.api.response.CardSlotNo;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A command sent through the terminal to the card in the given slot.
 */
@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class TunnelRequest {
    private CardSlotNo cardSlotNo;
    private String command;
}
