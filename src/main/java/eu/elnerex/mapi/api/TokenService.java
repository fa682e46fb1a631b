package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.api.TokenApi;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.nl.OpiRequest;
import eu.elnerex.mapi.opi.nl.OpiSession;

/**
 * Card tokens from the terminal; every call returns at once and ends in one callback of its
 * delegate.
 */
public class TokenService implements TokenApi {

    @Override
    public void validateCard(ExternalTerminal terminal, TokenDelegate delegate) {
        OpiSession.start(terminal, new OpiRequest(OpiRequest.CARD, "CardValidation", null, terminal), delegate,
                OpiSession.token(delegate));
    }

    @Override
    public void token(ExternalTerminal terminal, TokenDelegate delegate) {
        OpiSession.start(terminal, new OpiRequest(OpiRequest.CARD, "CardToken", null, terminal), delegate,
                OpiSession.token(delegate));
    }
}
