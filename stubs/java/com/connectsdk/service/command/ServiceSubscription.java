// Stand-in for Connect SDK's subscription handle.
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {
    /**
     * Connect SDK's also has unsubscribe.
     */
    void removeListener(T listener);
}
