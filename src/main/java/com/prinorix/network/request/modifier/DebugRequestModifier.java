/*
 * Adds debug=1 to the request prototype for the action names handed to the base class.
 */
package com.prinorix.network.request.modifier;

import com.prinorix.network.request.BaseRequestModifier;
import com.prinorix.network.request.RequestPrototype;

public class DebugRequestModifier extends BaseRequestModifier {
    private static final String PARAM_DEBUG = "debug";

    public DebugRequestModifier(String... theActions)
    {
        super(theActions);
    }

    @Override
    public void modifyRequest(RequestPrototype prototype) {
        prototype.putParameter(PARAM_DEBUG, 1);
    }
}
