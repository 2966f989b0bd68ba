// Stand-in for the OMSDK session state publisher: records each state handed to it with its
// timestamp, under the name of the call (a or b) that handed it.
package com.iab.omid.library.otteratv.publisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdSessionStatePublisher {
    private final List<String> published = Collections.synchronizedList(new ArrayList<>());

    public void a(String state, long timestamp) {
        published.add("a " + timestamp + " " + state);
    }

    public void b(String state, long timestamp) {
        published.add("b " + timestamp + " " + state);
    }

    public List<String> getPublished() {
        return new ArrayList<>(published);
    }
}
