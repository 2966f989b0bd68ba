/*
 * Renders each video frame as a grid of round dots. The shader divides the image into cells and
 * colours every pixel inside a cell's dot with the colour sampled at the cell centre. It paints
 * the rest of the cell black while keeping alpha. Dot spacing, dot size and aspect ratio are held
 * in Java fields and copied into the shader's uniforms. Uniform locations are looked up in onInit,
 * stored values are pushed in onInitialized, and all three are re-sent before every draw.
 */
package com.prinorix.videorecording.core;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUPolkaDotFilter extends GPUImageFilter {
    public final static float FRACTION_DEFAULT = 0.5f;

    /**
     * Cell width is fractionalWidthOfPixel in texture units, and cell height is that width divided
     * by aspectRatio. Before measuring distance, y is rescaled about 0.5 by aspectRatio, so the
     * dot stays round on screen. The dot radius is half a cell width times dotScaling. With the
     * defaults 0.02 and 0.9 there are 50 cells across and the radius is 0.009.
     */
    private final static String POLKADOT_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "uniform highp float fractionalWidthOfPixel;\n" +
            "uniform highp float aspectRatio;\n" +
            "uniform highp float dotScaling;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "highp vec2 sampleDivisor = vec2(fractionalWidthOfPixel, fractionalWidthOfPixel / aspectRatio);\n" +
            "\n" +
            "highp vec2 samplePos = textureCoordinate - mod(textureCoordinate, sampleDivisor) + 0.5 * sampleDivisor;\n" +
            "highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
            "highp vec2 adjustedSamplePos = vec2(samplePos.x, (samplePos.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
            "highp float distanceFromSamplePoint = distance(adjustedSamplePos, textureCoordinateToUse);\n" +
            "lowp float checkForPresenceWithinDot = step(distanceFromSamplePoint, (fractionalWidthOfPixel * 0.5) * dotScaling);\n" +
            "\n" +
            "lowp vec4 inputColor = texture2D(inputImageTexture, samplePos);\n" +
            "\n" +
            "gl_FragColor = vec4(inputColor.rgb * checkForPresenceWithinDot, inputColor.a);\n" +
            "}\n";

    private float dotScaling;
    private int dotScalingLocation;
    private float fractionalWidthOfPixel;
    private int fractionalWidthOfPixelLocation;

    private float aspectRatio;
    private int aspectRatioLocation;

    public GPUPolkaDotFilter() {
        super(NO_FILTER_VERTEX_SHADER, POLKADOT_FRAGMENT_SHADER);

        // The defaults give 50 cells per row, with dots filling 90% of a cell's width; the aspect
        // ratio stays 1 until the output size is known.
        dotScaling = 0.9f;
        fractionalWidthOfPixel = 0.02f;
        aspectRatio = 1.0f;
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // The ratio is always height over width, so cells stay square in portrait and landscape
        // alike; for example, 720x1280 gives about 1.78.
        setAspectRatio((float) height / width);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();

        // Every value is re-sent before each draw, so the shader always sees the latest fields,
        // including aspectRatio, which onInitialized does not push.
        GLES20.glUniform1f(aspectRatioLocation, aspectRatio);
        GLES20.glUniform1f(fractionalWidthOfPixelLocation, fractionalWidthOfPixel);
        GLES20.glUniform1f(dotScalingLocation, dotScaling);
    }

    @Override
    public void onInit() {
        super.onInit();

        // Uniform locations only exist once super.onInit has built the program, so these lookups
        // must come after it.
        dotScalingLocation = GLES20.glGetUniformLocation(getProgram(), "dotScaling");
        fractionalWidthOfPixelLocation = GLES20.glGetUniformLocation(getProgram(), "fractionalWidthOfPixel");
        aspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        setFractionalWidthOfPixel(fractionalWidthOfPixel);
        setDotScaling(dotScaling);
    }

    public void setDotScaling(float dotScaling) {
        this.dotScaling = dotScaling;
        setFloat(dotScalingLocation, this.dotScaling);
    }

    public void setFractionalWidthOfPixel(float fractionalWidthOfPixel) {
        this.fractionalWidthOfPixel = fractionalWidthOfPixel;
        setFloat(fractionalWidthOfPixelLocation, this.fractionalWidthOfPixel);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        setFloat(aspectRatioLocation, this.aspectRatio);
    }
}
