package com.prinorix.videorecording.core.gles;

/**
 * Draws a texture over the whole viewport with one program, turned by the prefab's rotation.
 */
public class FullFrameRect {

    private final Drawable2d rectDrawable;
    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program, Drawable2d.Prefab prefab) {
        this.program = program;
        this.rectDrawable = new Drawable2d(prefab);
    }

    /**
     * With doEglCleanup the program is deleted, which needs its context current. Without it the
     * program is only dropped, for when the context is already gone.
     */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(GlUtil.IDENTITY_MATRIX, rectDrawable.getVertexArray(), rectDrawable.getVertexCount(),
                texMatrix, rectDrawable.getTexCoordArray(), textureId);
    }
}
