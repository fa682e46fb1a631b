package demo.mapi.ccv.eu.mapi_demo.handlers;

import demo.mapi.ccv.eu.mapi_demo.DelegationFactory;

/**
 * Runs the OPI-CH flows; they are sent as the OPI-NL ones, to a terminal of type OPI_CH.
 */
public class OpiChFlowHandler extends OpiNlFlowHandler {

    public OpiChFlowHandler(DelegationFactory delegationFactory) {
        super(delegationFactory);
    }
}
