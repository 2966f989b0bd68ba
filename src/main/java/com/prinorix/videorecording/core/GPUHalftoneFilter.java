/*
 * Renders the input as a black-and-white halftone. The image is split into cells
 * fractionalWidthOfPixel texture widths wide; each cell's centre colour is sampled, and a black
 * dot is drawn whose radius grows as the sample's weighted colour sum falls. The output size sets
 * aspectRatio so that cells stay square. Both values live in fields and are written to their
 * uniforms after init and before every draw.
 */
package com.prinorix.videorecording.core;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Halftone effect filter
 */
public class GPUHalftoneFilter extends GPUImageFilter {
    /**
     * samplePos snaps each coordinate to the centre of its cell, and y is stretched by aspectRatio
     * about 0.5 before distances are measured. The weights sum to 1.0, so a white sample gives
     * radius 0 (all white), and a black sample at the default width gives radius 0.01, a dot
     * filling the cell. The step returns 1 inside the dot, so those pixels come out 0 (black).
     */
    private static final String HALFTONE_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "uniform highp float fractionalWidthOfPixel;\n" +
            "uniform highp float aspectRatio;\n" +
            "uniform highp float dotScaling;\n" +
            "\n" +
            "const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "highp vec2 sampleDivisor = vec2(fractionalWidthOfPixel, fractionalWidthOfPixel / aspectRatio);\n" +
            "\n" +
            "highp vec2 samplePos = textureCoordinate - mod(textureCoordinate, sampleDivisor) + 0.5 * sampleDivisor;\n" +
            "highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
            "highp vec2 adjustedSamplePos = vec2(samplePos.x, (samplePos.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
            "highp float distanceFromSamplePoint = distance(adjustedSamplePos, textureCoordinateToUse);\n" +
            "\n" +
            "lowp vec3 sampledColor = texture2D(inputImageTexture, samplePos ).rgb;\n" +
            "highp float dotScaling = 1.0 - dot(sampledColor, W);\n" +
            "\n" +
            "lowp float checkForPresenceWithinDot = 1.0 - step(distanceFromSamplePoint, (fractionalWidthOfPixel * 0.5) * dotScaling);\n" +
            "\n" +
            "gl_FragColor = vec4(vec3(checkForPresenceWithinDot), 1.0);\n" +
            "}";

    /**
     * The default 0.02 gives 50 cells across the width.
     */
    private float fractionalWidthOfPixel = 0.02f;
    private int fractionalWidthOfPixelLocation;
    /**
     * Stays 1.0 until onOutputSizeChanged supplies the real ratio.
     */
    private float aspectRatio = 1.0f;
    private int aspectRatioLocation;

    public GPUHalftoneFilter() {
        super(NO_FILTER_VERTEX_SHADER, HALFTONE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform locations can only be looked up after super.onInit has built the program.
        fractionalWidthOfPixelLocation = GLES20.glGetUniformLocation(getProgram(), "fractionalWidthOfPixel");
        aspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        setFloat(fractionalWidthOfPixelLocation, fractionalWidthOfPixel);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The ratio is always height over width, so cells stay square. Example: 1080x1920 gives
        // about 1.7778 and 1920x1080 gives 0.5625.
        setAspectRatio((float) height / (float) width);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFractionalWidthOfPixel(fractionalWidthOfPixel);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Both uniforms are written before every draw, so the current field values are always the
        // ones in use.
        GLES20.glUniform1f(fractionalWidthOfPixelLocation, fractionalWidthOfPixel);
        GLES20.glUniform1f(aspectRatioLocation, aspectRatio);
    }

    /**
     * Stores the width for later draws and sends it to the shader at once.
     */
    public void setFractionalWidthOfPixel(float fractionalWidthOfPixel) {
        this.fractionalWidthOfPixel = fractionalWidthOfPixel;
        setFloat(fractionalWidthOfPixelLocation, fractionalWidthOfPixel);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        setFloat(aspectRatioLocation, aspectRatio);
    }
}
