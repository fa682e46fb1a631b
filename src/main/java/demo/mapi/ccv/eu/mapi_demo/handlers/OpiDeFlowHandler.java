package demo.mapi.ccv.eu.mapi_demo.handlers;

import demo.mapi.ccv.eu.mapi_demo.DelegationFactory;

/**
 * Runs the OPI-DE flows; they are sent as the OPI-NL ones, to a terminal of type OPI_DE.
 */
public class OpiDeFlowHandler extends OpiNlFlowHandler {

    public OpiDeFlowHandler(DelegationFactory delegationFactory) {
        super(delegationFactory);
    }
}
