// Stand-in for the browser engine's part in a WebView's layout and focus (a Robolectric shadow): on a
// device the engine hands a WebView's frame, its focus requests and the search for the focused view
// back to the view, so it gets the size its layout gives it and takes the focus as other views do;
// Robolectric's own shadow answers none of them.
package standin.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowFocusableWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return reflector(ViewGroupReflector.class, webView).requestFocus(direction, previouslyFocusedRect);
    }

    @Implementation
    protected View findFocus() {
        return reflector(ViewGroupReflector.class, webView).findFocus();
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @ForType(ViewGroup.class)
    interface ViewGroupReflector {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);

        @Direct
        View findFocus();
    }
}
