// Stand-in for the window system's part in a SurfaceView (a Robolectric shadow): on a device, a
// SurfaceView in a window gets a surface once it is laid out, and its holder's callbacks hear of it
// and of its end; Robolectric's own shadow hands out none.
package standin.host;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

@Implements(SurfaceView.class)
public class ShadowWindowSurfaceView extends ShadowSurfaceView {

    private final WindowSurfaceHolder holder = new WindowSurfaceHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        holder.follow(realView);
        return holder;
    }

    private static final class WindowSurfaceHolder implements SurfaceHolder, View.OnAttachStateChangeListener {
        private final List<Callback> callbacks = new ArrayList<>();
        private final Rect frame = new Rect();
        private View view;
        private Surface surface;

        void follow(View view) {
            if (this.view == null) {
                this.view = view;
                view.addOnAttachStateChangeListener(this);
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            // The window manager hands out the surface after the layout pass.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (view.isAttachedToWindow() && surface == null) {
                    surface = new Surface(new SurfaceTexture(false));
                    if (!surface.isValid()) {
                        // Native graphics give a texture's surface no buffers; an image reader's has them.
                        surface = ImageReader.newInstance(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                                PixelFormat.RGBA_8888, 2).getSurface();
                    }
                    frame.set(0, 0, view.getWidth(), view.getHeight());
                    for (Callback callback : new ArrayList<>(callbacks)) {
                        callback.surfaceCreated(this);
                        callback.surfaceChanged(this, PixelFormat.RGBA_8888, frame.width(), frame.height());
                    }
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (surface != null) {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.surfaceDestroyed(this);
                }
                surface = null;
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            // Always false, even inside the surfaceCreated calls, while SurfaceView's own holder
            // answers true during them.
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            // Always null, where a real holder gives a canvas to draw on once its surface exists.
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return frame;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
