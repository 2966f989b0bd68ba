// Stand-in for the OMSDK JSON helper: tells whether two states are the same.
package com.iab.omid.library.otteratv.d;

import org.json.JSONObject;

public class b {
    public static boolean b(JSONObject first, JSONObject second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.toString().equals(second.toString());
    }
}
