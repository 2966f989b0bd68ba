// Stand-in for a device's video encoder fed through a surface (a Robolectric shadow): an encoder
// hands out its input surface, and at the end of input gives its empty end-of-stream buffer.
// Robolectric's own shadow hands out no surface and ignores the end of input, so a recorder that
// waits for that buffer waits for ever. What is drawn on the surface is not encoded.
package standin.host;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowSurfaceInputMediaCodec extends ShadowMediaCodec {

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        if (!surface.isValid()) {
            // Native graphics give a texture's surface no buffers; an image reader's has them.
            MediaFormat format = codec.getInputFormat();
            surface = ImageReader.newInstance(format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT), PixelFormat.RGBA_8888, 2).getSurface();
        }
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // Queues the end flag on an input buffer dequeued with timeout -1, whereas a device ends a
        // surface's input without any input buffer.
        native_queueInputBuffer(native_dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
