/*
 * Pairs an Android Surface with the EGLSurface that EglCore made for it, and sends size queries,
 * make-current, swaps and presentation times through EglCore for that EGLSurface. release frees
 * the EGL surface and, only when releaseSurface was given, the Android Surface as well. Both
 * references are then nulled, so a second release does nothing.
 */
package com.prinorix.videorecording.core.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over an Android Surface (a view's or an encoder's input), drawn to with
 * the shared context of EglCore.
 */
public class WindowSurface {

    private final EglCore eglCore;
    private Surface surface;
    private final boolean releaseSurface;
    private EGLSurface eglSurface;

    /**
     * With releaseSurface the Android Surface is released along with this one.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        // The EGL surface is created at once, so the constructor needs a usable EglCore and
        // Surface.
        this.eglSurface = eglCore.createWindowSurface(surface);
    }

    /**
     * Whether this EGL surface was made over the given Android Surface.
     */
    public boolean isValidSurface(Surface surface) {
        // Compares references, not contents.
        return this.surface == surface;
    }

    public int getWidth() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
    }

    public void makeCurrent() {
        if (!eglCore.makeCurrent(eglSurface)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Like makeCurrent, but reports failure instead of throwing, for surfaces that may have gone
     * away.
     */
    public boolean safeMakeCurrent() {
        // release nulls both fields, so after release this returns false instead of reaching
        // EglCore.
        if (eglSurface == null || surface == null || !surface.isValid()) {
            return false;
        }
        return eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        // The result of EglCore is passed on as is; a failed swap does not throw here.
        return eglCore.swapBuffers(eglSurface);
    }

    /**
     * Stamps the next swapped frame with a time in nanoseconds, which encoders use.
     */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void release() {
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
        if (surface != null) {
            // When releaseSurface is false, the Surface is only dropped here and is not released.
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }
}
