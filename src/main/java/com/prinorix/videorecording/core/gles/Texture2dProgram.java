/*
 * Compiles one of two shader pairs that share a vertex shader, caches their attribute and uniform
 * locations, and draws a textured triangle strip with them. The constructor picks the fragment
 * shader and the texture target together, so createTextureObject and draw bind textures of the
 * same kind the program samples. Every call needs a current GL context on the calling thread.
 * After release, programHandle holds -1.
 */
package com.prinorix.videorecording.core.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A shader program that draws one texture, either an ordinary 2D texture (frames already in a
 * draw buffer) or an external OES texture (camera frames from a SurfaceTexture).
 */
public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    /**
     * Both matrices are applied per vertex: uMVPMatrix places the strip and uTexMatrix transforms
     * the texture coordinates. Only the xy of the transformed coordinate reaches the fragment
     * shader.
     */
    private static final String VERTEX_SHADER = "" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D = "" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * The extension line has to come before any other code in the shader. samplerExternalOES is
     * the sampler type that reads a GL_TEXTURE_EXTERNAL_OES texture, so this shader goes only with
     * that target.
     */
    private static final String FRAGMENT_SHADER_EXT = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Not final, because release overwrites it.
     */
    private int programHandle;
    private final int textureTarget;
    private final int mvpMatrixLocation;
    private final int texMatrixLocation;
    private final int positionLocation;
    private final int textureCoordLocation;

    public Texture2dProgram(ProgramType programType) {
        if (programType == ProgramType.TEXTURE_EXT) {
            textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            programHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        } else {
            textureTarget = GLES20.GL_TEXTURE_2D;
            programHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        // createProgram returning 0 is treated as a compile or link failure, and no locations are
        // looked up in that case.
        if (programHandle == 0) {
            throw new RuntimeException("Unable to create program " + programType);
        }
        // Locations are looked up once, after linking. A name the linked program does not use
        // gives -1.
        positionLocation = GLES20.glGetAttribLocation(programHandle, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
    }

    /**
     * Needs the context the program was made in to be current.
     */
    public void release() {
        GLES20.glDeleteProgram(programHandle);
        programHandle = -1;
    }

    /**
     * Makes a texture of this program's target, with linear filtering and edges clamped.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        int textureId = textures[0];
        // The parameter calls below act on whatever texture is bound to the target, so the bind
        // must come first. The new texture stays bound after return.
        GLES20.glBindTexture(textureTarget, textureId);
        // Linear filtering without mipmaps and clamp-to-edge wrapping are also the only filter and
        // wrap modes an external OES texture accepts.
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        return textureId;
    }

    /**
     * Draws the texture over the given strip into the current framebuffer and viewport.
     */
    void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, float[] texMatrix,
              FloatBuffer texBuffer, int textureId) {
        GLES20.glUseProgram(programHandle);

        // Unit 0 is always used. The sTexture uniform is never set, so it keeps its default of 0
        // and samples this unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);

        // Each array supplies 16 floats read from offset 0. In ES 2.0 the transpose flag must be
        // false.
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionLocation);
        // The layout of the position data comes from the Drawable2d constants, while texture
        // coordinates are always two floats per vertex.
        GLES20.glVertexAttribPointer(positionLocation, Drawable2d.COORDS_PER_VERTEX, GLES20.GL_FLOAT,
                false, Drawable2d.VERTEX_STRIDE, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT,
                false, Drawable2d.TEX_COORD_STRIDE, texBuffer);

        // vertexCount counts vertices, not triangles: 4 vertices in a strip make a quad of two
        // triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        // Attributes, texture binding and program are reset, so later GL code in the same context
        // does not draw with this state.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
