package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.api.response.delegate.DeviceDelegate;
import eu.elnerex.mapi.core.requests.ResultState;

public interface CardReadDelegate extends DeviceDelegate {

    /**
     * The terminal answered, but read no card.
     */
    void onFailure(ResultState resultState);

    void onSuccess(CardReadResult cardReadResult);
}
