/*
 * Two token operations, card validation and token retrieval, each answered through a
 * TokenDelegate; TokenService implements both.
 */
package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

public interface TokenApi {

    void validateCard(ExternalTerminal externalTerminal, TokenDelegate delegate);

    void token(ExternalTerminal externalTerminal, TokenDelegate delegate);
}
