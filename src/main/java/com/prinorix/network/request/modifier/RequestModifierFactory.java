/*
 * Supplies the request modifiers used by default.
 */
package com.prinorix.network.request.modifier;

import com.prinorix.network.request.RequestModifier;

public class RequestModifierFactory {

    //---------------- Public methods ----------------------------------------------------------------------------------------------

    public static RequestModifier[] createKnownRequestModifiers() {
        // Each call returns a new array holding a single new modifier; the debug modifier is not
        // in it.
        return new RequestModifier[] {new UsCellularRegistrationRequestModifier()};
    }
}
