package com.prinorix.videorecording.core.gles;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Runs a GPUImage filter over a 2D texture into the current framebuffer and viewport, at the
 * renderer's draw size. The filter may be shared with other renderers: its output size is set to
 * this renderer's size before each draw.
 */
public class EffectRenderer {

    private static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    // Framebuffer textures are not flipped, so the coordinates follow the cube as they are.
    private static final float[] TEXTURE_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final FloatBuffer cubeBuffer = GlUtil.createFloatBuffer(CUBE);
    private final FloatBuffer textureBuffer = GlUtil.createFloatBuffer(TEXTURE_COORDS);

    private int width;
    private int height;
    private GPUImageFilter filter;

    public EffectRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setDrawSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setEffectFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Builds the filter's program in the current context and sizes its output.
     */
    public void initEffectFilter() {
        if (filter != null) {
            filter.init();
            filter.onOutputSizeChanged(width, height);
        }
    }

    public void drawEffectFilter(int textureId) {
        if (filter == null) {
            return;
        }
        if (filter.getOutputWidth() != width || filter.getOutputHeight() != height) {
            filter.onOutputSizeChanged(width, height);
        }
        filter.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    /**
     * Deletes the filter's program. A later renderer initializes the filter again if it is reused.
     */
    public void destroy() {
        if (filter != null && filter.isInitialized()) {
            filter.destroy();
        }
        filter = null;
    }
}
