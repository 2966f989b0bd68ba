/*
 * Takes camera frames from a provider's SurfaceTexture and fans them out through OpenGL to several
 * Android surfaces. Each frame is drawn at the provider's size into an offscreen buffer, filtered
 * into a second full-size buffer and copied to every full-frame surface. The unfiltered frame is
 * also scaled down into a one-third-size buffer and drawn to each mini surface with that surface's
 * own filter or the full-frame one. Finally the recorder is notified. Public methods check their
 * arguments on the caller's thread and post any state changes to the EGL thread. Adding the first
 * full-frame surface builds the shared GL objects in onCreate, and removing the last one tears
 * them down in onDestroy.
 */
package com.prinorix.videorecording.core;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.view.Surface;

import com.prinorix.utils.Size;
import com.prinorix.videorecording.core.camera.CameraProvider;
import com.prinorix.videorecording.core.gles.DrawBuffer;
import com.prinorix.videorecording.core.gles.Drawable2d;
import com.prinorix.videorecording.core.gles.EffectRenderer;
import com.prinorix.videorecording.core.gles.EglCore;
import com.prinorix.videorecording.core.gles.FullFrameRect;
import com.prinorix.videorecording.core.gles.Texture2dProgram;
import com.prinorix.videorecording.core.gles.WindowSurface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import timber.log.Timber;

/**
 * Registered as the frame listener on each SurfaceTexture it creates, so each new provider image
 * drives one pass of onFrameAvailable.
 */
public class FilterProcessor implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Taken, together with eglCore, from EglCore's static fields; setters, add/remove calls and
     * setCameraProvider post their work here.
     */
    private final Handler eglThreadHandler;
    private final EglCore eglCore;

    /**
     * Only stored; setDefaultDisplayOrientation restricts it to the four Surface rotation
     * constants.
     */
    private int defaultDisplayOrientation;
    /**
     * getPrefab compares it with Surface.ROTATION_0, while updateDrawRect compares it with the
     * literal 90.
     */
    private int displayOrientation;

    private final Rect fullFrameRect;
    /**
     * One third of the surface in each dimension, using integer division; for example, 1080x1920
     * gives 360x640.
     */
    private final Rect miniFrameRect;

    private CameraProvider provider;

    /**
     * Only its width and height are read, to compute drawRect.
     */
    private Rect providerFrameSize;

    /**
     * Its four fields are passed to glViewport as x, y, width and height, so right and bottom act
     * as sizes, not corners.
     */
    private Rect drawRect;

    /**
     * Holds the unfiltered camera frame at full-frame size; both the full-frame filter and the
     * mini buffer read from it.
     */
    private DrawBuffer preDrawBuffer;
    private DrawBuffer fullFrameDrawBuffer;
    private DrawBuffer miniFrameDrawBuffer;

    /**
     * Uses a TEXTURE_EXT program, which draws the SurfaceTexture's external texture.
     */
    private FullFrameRect externalFrameRect;
    /**
     * Uses a TEXTURE_2D program, which draws the textures of the DrawBuffers.
     */
    private FullFrameRect internalFrameRect;

    private int externalTextureId;

    private SurfaceTexture externalSurfaceTexture;

    private final List<WindowSurface> fullFrameSurfaces = new ArrayList<>();
    /**
     * Keys are chosen by the caller. The same key selects a filter in miniFrameFilters.
     */
    private final Map<Integer, WindowSurface> miniFrameSurfaces = new HashMap<>();
    private final Map<Integer, GPUImageFilter> miniFrameFilters = new HashMap<>();

    /**
     * Filled once per provider in setCameraProvider and reused unchanged for every frame.
     */
    private final float[] providerMatrix = new float[16];
    /**
     * Set to identity in onCreate and used for every draw from a buffer texture.
     */
    private final float[] identityMatrix = new float[16];

    private EffectRenderer fullFrameFilterRenderer;
    private EffectRenderer miniFrameFilterRenderer;
    /**
     * Kept so that onCreate can reuse it, and so that mini surfaces without their own filter can
     * fall back to it.
     */
    private GPUImageFilter fullFrameFilter;

    private Recorder recorder;

    public FilterProcessor(Size surface) {
        fullFrameRect = new Rect(0, 0, surface.getWidth(), surface.getHeight());
        miniFrameRect = new Rect(0, 0, surface.getWidth() / 3, surface.getHeight() / 3);

        eglThreadHandler = EglCore.eglThreadHandler;
        eglCore = EglCore.eglCore;

        // Defaults used when no orientations are given; the three-argument constructor overwrites
        // both.
        defaultDisplayOrientation = Surface.ROTATION_180;
        displayOrientation = Surface.ROTATION_0;
    }

    public FilterProcessor(Size surface, int orientation,  int defaultDisplayOrientation) {
        this(surface);

        this.displayOrientation = orientation;
        this.defaultDisplayOrientation = defaultDisplayOrientation;
    }

    /**
     * Object that provide data(frames) for us
     */
    public void setCameraProvider(CameraProvider provider, Rect providerFrameSize) {
        // Checked before posting, so a null provider fails in the caller instead of on the EGL
        // thread.
        if (provider == null) throw new IllegalArgumentException("Data source can't be null");

        // GL work runs on the EGL thread
        eglThreadHandler.post(() -> {
            // A previous provider gives back its texture before the new one is attached. The old
            // SurfaceTexture and its GL objects are then released before new ones are built.
            if (this.provider != null) {
                this.provider.deleteTexture(externalSurfaceTexture);

                this.provider = null;
            }

            if (externalSurfaceTexture != null) {
                externalSurfaceTexture.setOnFrameAvailableListener(null);
                externalSurfaceTexture.release();
                externalSurfaceTexture = null;
            }
            if (externalFrameRect != null) {
                externalFrameRect.release(true);
                // Frees the texture id that createTextureObject returned for the old rect.
                GLES20.glDeleteTextures(1, new int[]{externalTextureId}, 0);
                externalFrameRect = null;
            }

            this.provider = provider;
            this.provider.getTransformMatrix(providerMatrix);
            this.providerFrameSize = providerFrameSize;
            // Recomputes the viewport rectangle from the new provider's frame size.
            updateDrawRect();

            // Uses the provider's rotation in degrees; getPrefab ignores it while
            // displayOrientation is ROTATION_0.
            Drawable2d.Prefab prefab = getPrefab(this.provider.rotation());

            externalFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT), prefab);

            externalTextureId = externalFrameRect.createTextureObject();

            // The provider renders into this texture, and each new image raises onFrameAvailable
            // here.
            externalSurfaceTexture = new SurfaceTexture(externalTextureId);
            externalSurfaceTexture.setOnFrameAvailableListener(this); // notify application as soon as we have a new texture image

            if (externalSurfaceTexture != null) {
                this.provider.setTexture(externalSurfaceTexture);
            }
        });
    }

    /**
     * We just pass recorder for FilterProcessor - for call onFrameAvailable function in it
     */
    public void setRecorder(Recorder recorder) {
        // Posted like the other setters, so it takes effect in order with earlier posted tasks.
        eglThreadHandler.post(() -> this.recorder = recorder);
    }

    /**
     * Add fullscreen main surface for display, this surface get single, non duplicated frames.
     */
    public void addFullFrameSurface(Surface surface) {
        // Validated on the calling thread, so a released surface is rejected at once.
        if (surface == null || !surface.isValid()) throw new IllegalArgumentException("Wrong surface");

        eglThreadHandler.post(() -> {
            try {
                WindowSurface eglSurface = new WindowSurface(eglCore, surface, false);
                // the first surface sets up the GL resources
                if (fullFrameSurfaces.size() == 0) {
                    onCreate(eglSurface);
                }
                fullFrameSurfaces.add(eglSurface);
            } catch (Exception e) {
                Timber.e("Error: %s", e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Set filter for fullscreen main surface
     */
    public void setFilterForFullFrame(GPUImageFilter filter) {
        if (filter == null) throw new IllegalArgumentException("Wrong filter");

        eglThreadHandler.post(() -> {
            if (fullFrameFilterRenderer != null) {
                // The old renderer is destroyed before being replaced, so only one full-frame
                // renderer is ever held.
                fullFrameFilterRenderer.destroy();
            }

            fullFrameFilterRenderer = new EffectRenderer(fullFrameRect.width(), fullFrameRect.height());
            fullFrameFilterRenderer.setEffectFilter(filter);

            // An already-initialized filter is destroyed so that initEffectFilter below
            // initializes it again for this renderer.
            if (filter.isInitialized()) {
                filter.destroy();
            }
            fullFrameFilterRenderer.initEffectFilter();

            fullFrameFilter = filter;
        });
    }

    /**
     * Remove owner fullscreen main surface for display, this surface get single, not duplicated frames.
     */
    public void removeFullFrameSurface(Surface surface) {
        if (surface == null) throw new IllegalArgumentException("Wrong surface");

        eglThreadHandler.post(() -> {
            // Surfaces are matched through isValidSurface. The loop breaks right after the removal
            // because continuing to iterate the modified ArrayList would throw
            // ConcurrentModificationException.
            for (WindowSurface s : fullFrameSurfaces) {
                if (s.isValidSurface(surface)) {
                    fullFrameSurfaces.remove(s);
                    s.release();
                    break;
                }
            }

            // Also runs when no match was found and the list was already empty.
            if (fullFrameSurfaces.size() == 0) {
                onDestroy();
            }
        });
    }

    /**
     * Set Surface for mini render camera preview.
     */
    public void addMiniFrameSurface(Integer key, Surface surface) {
        if (key == null) throw new IllegalArgumentException("Wrong key");
        if (surface == null || !surface.isValid()) throw new IllegalArgumentException("Wrong surface");

        eglThreadHandler.post(() -> {
            try {
                WindowSurface eglSurface = new WindowSurface(eglCore, surface, false);
                // A repeated key replaces the earlier entry in the map.
                miniFrameSurfaces.put(key, eglSurface);
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e("Mini surface init error: %s", e.getMessage());
            }
        });
    }

    /**
     * Set filter for mini render
     */
    public void setFilterForMiniFrameSurface(Integer key, GPUImageFilter filter) {
        if (key == null) throw new IllegalArgumentException("Wrong key");
        if (filter == null) throw new IllegalArgumentException("Wrong filter");

        eglThreadHandler.post(() -> {
            // Only stored here; onFrameAvailable initializes the filter on its first draw, inside
            // the mini surface's context.
            miniFrameFilters.put(key, filter);
        });
    }

    public void removeMiniFrameSurface(Integer key) {
        if (key == null) throw new IllegalArgumentException("Wrong key");

        eglThreadHandler.post(() -> {
            // The surface is dropped from the map and released.
            WindowSurface removed = miniFrameSurfaces.remove(key);
            if (removed != null) {
                removed.release();
            }
        });
    }

    /**
     * Makes the first full-frame surface current so that every program, texture and buffer below
     * belongs to its context. Then it builds the external and internal frame rects, the
     * SurfaceTexture and the three buffers with their renderers.
     */
    private void onCreate(WindowSurface surface) {
        surface.makeCurrent();

        Matrix.setIdentityM(identityMatrix, 0);

        // Here the prefab comes from displayOrientation, unlike setCameraProvider, which passes
        // the provider's rotation; with ROTATION_0 both yield FULL_RECTANGLE.
        Drawable2d.Prefab prefab = getPrefab(displayOrientation);

        externalFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT), prefab);
        internalFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D), prefab);

        externalTextureId = externalFrameRect.createTextureObject();

        externalSurfaceTexture = new SurfaceTexture(externalTextureId);
        externalSurfaceTexture.setOnFrameAvailableListener(this); // notify application as soon as we have a new texture image

        // A provider set before any surface existed receives the new texture here.
        if (provider != null) {
            provider.setTexture(externalSurfaceTexture);
        }

        preDrawBuffer = new DrawBuffer(fullFrameRect.width(), fullFrameRect.height());

        fullFrameDrawBuffer = new DrawBuffer(fullFrameRect.width(), fullFrameRect.height());

        // Without a chosen filter, a plain GPUImageFilter is used, so the full-frame pass still
        // has a filter to draw with.
        if (fullFrameFilter == null) fullFrameFilter = new GPUImageFilter();
        if (fullFrameFilter.isInitialized()) fullFrameFilter.destroy();

        fullFrameFilterRenderer = new EffectRenderer(fullFrameRect.width(), fullFrameRect.height());
        fullFrameFilterRenderer.setEffectFilter(fullFrameFilter);
        fullFrameFilterRenderer.initEffectFilter();

        miniFrameDrawBuffer = new DrawBuffer(miniFrameRect.width(), miniFrameRect.height());
        // No filter is set here; onFrameAvailable assigns one per mini surface before each draw.
        miniFrameFilterRenderer = new EffectRenderer(miniFrameRect.width(), miniFrameRect.height());

        Timber.i("onCreate Finished");
    }

    /**
     * Centres the provider frame on the full-frame buffer, cropping whatever overflows. For
     * example, a 1920x1080 provider on a 1080x1920 surface with an orientation other than 90 gives
     * x = -((1920-1080)/2) = -420, width 1920, height 1080: 420 pixels are cut on each side. If
     * either size is null, drawRect is left as it was.
     */
    private void updateDrawRect() {
        if (providerFrameSize != null && fullFrameRect != null) {
            drawRect = new Rect();
            if (displayOrientation == 90) {
                drawRect.left = 0;
                drawRect.top = ((providerFrameSize.width() - fullFrameRect.height()) / 2) * -1;
                drawRect.right = providerFrameSize.height();
                drawRect.bottom = providerFrameSize.width();
            } else {
                drawRect.left = ((providerFrameSize.width() - fullFrameRect.width()) / 2) * -1;
                drawRect.top = 0;
                drawRect.right = providerFrameSize.width();
                drawRect.bottom = providerFrameSize.height();
            }
        }
    }

    /**
     * Maps 90, 180 and 270 degrees to the matching rotated prefab and any other value to
     * FULL_RECTANGLE. For example, rotation 270 with displayOrientation ROTATION_90 gives
     * FULL_RECTANGLE_270.
     */
    private Drawable2d.Prefab getPrefab(float rotation) {
        if (displayOrientation != Surface.ROTATION_0) {
            return  rotation == 90 ? Drawable2d.Prefab.FULL_RECTANGLE_90 :
                    rotation == 180 ? Drawable2d.Prefab.FULL_RECTANGLE_180 :
                            rotation == 270 ?  Drawable2d.Prefab.FULL_RECTANGLE_270 :
                                    Drawable2d.Prefab.FULL_RECTANGLE;
        } else {
            return Drawable2d.Prefab.FULL_RECTANGLE;
        }
    }

    /**
     * Set rotation of main frame in preview and on record. Just rotated, effect and preview aspect saved.
     */
    public void setDisplayOrientation(int orientation) {
        // Returns without posting anything when the orientation is unchanged.
        if (displayOrientation == orientation) {
            return;
        }

        eglThreadHandler.post(() -> {
            displayOrientation = orientation;

            if (provider != null) {
                Drawable2d.Prefab prefab = getPrefab(provider.rotation());

                // Only the frame rect is rebuilt; externalTextureId and the SurfaceTexture stay as
                // they are.
                externalFrameRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT), prefab);
            }

            updateDrawRect();
        });
    }

    public void setDefaultDisplayOrientation(int orientation) {
        if (orientation != Surface.ROTATION_180
                && orientation != Surface.ROTATION_90
                && orientation != Surface.ROTATION_0
                && orientation != Surface.ROTATION_270) {
            throw new IllegalArgumentException("Wrong defaultDisplayOrientation parameter");
        }

        eglThreadHandler.post(() -> {
            // Only stored; nothing in this class reads it afterwards.
            defaultDisplayOrientation = orientation;
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            // With no full-frame surface, updateTexImage is skipped and the image is not consumed.
            if (fullFrameSurfaces.size() < 1) return;

            // Latches the newest image into the external texture; every draw below reads that
            // image.
            surfaceTexture.updateTexImage();

            // The offscreen passes run in the first surface's context, where onCreate built the
            // buffers.
            fullFrameSurfaces.get(0).makeCurrent();

            GLES20.glViewport(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom);
            preDrawBuffer.startDraw();
            externalFrameRect.drawFrame(externalTextureId, providerMatrix);
            preDrawBuffer.stopDraw();


            // One timestamp is read per frame, so every output surface gets the same presentation
            // time.
            long timestamp= externalSurfaceTexture.getTimestamp();

            GLES20.glViewport(0, 0, fullFrameRect.width(), fullFrameRect.height());
            fullFrameDrawBuffer.startDraw();
            // The full-frame filter reads the unfiltered texture and writes into
            // fullFrameDrawBuffer.
            fullFrameFilterRenderer.drawEffectFilter(preDrawBuffer.getTextureId());
            fullFrameDrawBuffer.stopDraw();

            for (WindowSurface windowSurface : fullFrameSurfaces) {
                windowSurface.makeCurrent();

                GLES20.glViewport(0, 0, windowSurface.getWidth(), windowSurface.getHeight());

                // Each full-frame surface receives the same filtered texture, scaled to its own
                // viewport.
                internalFrameRect.drawFrame(fullFrameDrawBuffer.getTextureId(), identityMatrix);

                windowSurface.setPresentationTime(timestamp);
                windowSurface.swapBuffers();
            }

            GLES20.glViewport(0, 0, miniFrameRect.width(), miniFrameRect.height());
            miniFrameDrawBuffer.startDraw();
            // The mini buffer is filled from the unfiltered frame, so each mini surface can apply
            // its own filter to it.
            internalFrameRect.drawFrame(preDrawBuffer.getTextureId(), identityMatrix);
            miniFrameDrawBuffer.stopDraw();

            for (Integer key : miniFrameSurfaces.keySet()) {
                WindowSurface miniFrameSurface = miniFrameSurfaces.get(key);
                // A surface whose context cannot be made current is skipped for this frame only.
                if (miniFrameSurface.safeMakeCurrent()) {

                    GLES20.glViewport(0, 0, miniFrameSurface.getWidth(), miniFrameSurface.getHeight());

                    GPUImageFilter filter = miniFrameFilters.get(key);
                    // Keys without their own filter show the full-frame filter.
                    if(filter == null) {
                        filter = fullFrameFilter;
                    }

                    // Initialization is lazy and happens while the mini surface is current.
                    if (!filter.isInitialized()) {
                        filter.init();
                    }

                    // A single renderer serves all mini surfaces, so its size and filter are reset
                    // before every draw.
                    miniFrameFilterRenderer.setDrawSize(miniFrameSurface.getWidth(), miniFrameSurface.getHeight());
                    miniFrameFilterRenderer.setEffectFilter(filter);
                    miniFrameFilterRenderer.drawEffectFilter(miniFrameDrawBuffer.getTextureId());

                    miniFrameSurface.setPresentationTime(timestamp);
                    miniFrameSurface.swapBuffers();
                }

            }

            // The recorder is called last, after every surface has been drawn and swapped.
            if (recorder != null) {
                recorder.onFrameAvailable(surfaceTexture);
            }

        } catch (Throwable e) {
            Timber.e("Internal draw frame error occurred: %s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The provider gives up the texture before the SurfaceTexture is released, and the listener is
     * cleared so no frame arrives afterwards. The GL objects built in onCreate are then freed.
     */
    private void onDestroy() {
        try {
            if (externalSurfaceTexture != null) {
                if (provider != null) {
                    provider.deleteTexture(externalSurfaceTexture);
                }
                externalSurfaceTexture.setOnFrameAvailableListener(null);
                externalSurfaceTexture.release();
                externalSurfaceTexture = null;
            }

            Timber.i("mEglCore");

            if (externalFrameRect != null) {
                externalFrameRect.release(false);
                externalFrameRect = null;
            }

            if (fullFrameFilterRenderer != null) {
                fullFrameFilterRenderer.destroy();
                fullFrameFilterRenderer = null;
            }

            if (fullFrameDrawBuffer != null) {
                fullFrameDrawBuffer.release();
                fullFrameDrawBuffer = null;
            }

            if (preDrawBuffer != null) {
                preDrawBuffer.release();
                preDrawBuffer = null;
            }

            if (internalFrameRect != null) {
                internalFrameRect.release(true);
                internalFrameRect = null;
            }

            Timber.i("onSurfaceDestroyedFinished");
        } catch (Exception e) {
            Timber.e("Error: %s", e.getMessage());
            e.printStackTrace();
        }
    }
}
