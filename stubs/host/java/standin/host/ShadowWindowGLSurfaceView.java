// Stand-in for the window system's and the GL driver's part in a GLSurfaceView (a Robolectric
// shadow): it gets its window surface as a SurfaceView does (see ShadowWindowSurfaceView), and, as
// the view's GL thread does on a device, tells its renderer of that surface and its size. No GL
// thread runs and no frame is drawn.
package standin.host;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLSurfaceView.class)
public class ShadowWindowGLSurfaceView extends ShadowWindowSurfaceView {

    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        if (renderer != null) {
            // The renderer gets null for both the GL and the config argument, where a device's GL
            // thread passes live objects.
            renderer.onSurfaceCreated(null, null);
        }
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (renderer != null) {
            renderer.onSurfaceChanged(null, width, height);
        }
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
