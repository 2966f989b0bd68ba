// Stand-in for Android's delivery of a ResultReceiver's results within its process (a Robolectric
// shadow): on a device, send() posts onReceiveResult to the receiver's handler, or calls it at once
// when it has none; Robolectric's own shadow always calls it at once, on the sender's thread.
package standin.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ResultReceiver.class)
public class ShadowHandlerResultReceiver {

    @RealObject
    private ResultReceiver realReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        // Every receiver counts as local. One unparceled on a device forwards send() through its
        // binder instead.
        Handler handler = ReflectionHelpers.getField(realReceiver, "mHandler");
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(realReceiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
