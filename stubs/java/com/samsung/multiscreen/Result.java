// Stand-in for the Samsung MultiScreen SDK's result callback.
package com.samsung.multiscreen;

public interface Result<T> {
    void onSuccess(T result);

    void onError(Error error);
}
