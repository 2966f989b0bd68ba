// Stand-in for the window system's part in a VideoView (a Robolectric shadow): a VideoView is a
// SurfaceView and gets its surface the same way (see ShadowWindowSurfaceView).
package standin.host;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowWindowVideoView extends ShadowWindowSurfaceView {
}
