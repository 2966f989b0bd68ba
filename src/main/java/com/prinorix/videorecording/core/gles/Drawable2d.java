package com.prinorix.videorecording.core.gles;

import java.nio.FloatBuffer;

/**
 * A full-viewport rectangle drawn as a triangle strip, with texture coordinates turned by the
 * prefab's rotation.
 */
public class Drawable2d {

    /**
     * Strip order: bottom left, bottom right, top left, top right.
     */
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private static final float[] FULL_RECTANGLE_90_TEX_COORDS = {
            1.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            0.0f, 1.0f,
    };

    private static final float[] FULL_RECTANGLE_180_TEX_COORDS = {
            1.0f, 1.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 0.0f,
    };

    private static final float[] FULL_RECTANGLE_270_TEX_COORDS = {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f,
    };

    public enum Prefab {
        FULL_RECTANGLE(FULL_RECTANGLE_TEX_COORDS),
        FULL_RECTANGLE_90(FULL_RECTANGLE_90_TEX_COORDS),
        FULL_RECTANGLE_180(FULL_RECTANGLE_180_TEX_COORDS),
        FULL_RECTANGLE_270(FULL_RECTANGLE_270_TEX_COORDS);

        private final float[] texCoords;

        Prefab(float[] texCoords) {
            this.texCoords = texCoords;
        }
    }

    static final int COORDS_PER_VERTEX = 2;
    static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4;
    static final int TEX_COORD_STRIDE = 2 * 4;

    private final FloatBuffer vertexArray;
    private final FloatBuffer texCoordArray;
    private final int vertexCount;

    public Drawable2d(Prefab prefab) {
        vertexArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);
        texCoordArray = GlUtil.createFloatBuffer(prefab.texCoords);
        vertexCount = FULL_RECTANGLE_COORDS.length / COORDS_PER_VERTEX;
    }

    FloatBuffer getVertexArray() {
        return vertexArray;
    }

    FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }

    int getVertexCount() {
        return vertexCount;
    }
}
