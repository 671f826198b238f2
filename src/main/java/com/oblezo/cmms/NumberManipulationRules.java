package com.oblezo.cmms;

/**
 * The number manipulation rule of the call policy: the same rule the CMMS client reads from the
 * login response.
 */
public class NumberManipulationRules extends com.ixlator.android.cmmsclient.data.NumberManipulationRules {

    /**
     * Only passes the three values on; this class adds no state of its own.
     */
    public NumberManipulationRules(String regularExpression, int charactersToRemove, String prefixToAdd) {
        super(regularExpression, charactersToRemove, prefixToAdd);
    }
}
