/*
 * Applies a kaleidoscope effect as a GPUImage filter: the fragment shader folds each pixel's angle
 * around the image centre into one mirrored wedge and samples the input there. The four shader
 * uniforms are looked up in onInit once the program is built, then refilled with fixed constants
 * before every draw.
 */
package com.prinorix.videorecording.core.effect;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUKaleidoscopeFilter extends GPUImageFilter {
    /**
     * Centres the coordinate, turns it into polar form with the radius scaled by 0.75, reduces the
     * angle modulo tau/sides and mirrors it about tau/sides/coupledRadial, then converts back and
     * samples at p + globalTime. With the constants below tau is 6.2832, each wedge is 0.5236
     * radians, and angles fold about 0.4558.
     */
    private static final String FRAGMENT_SHADER = "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " \n" +
            " uniform highp float radialFactor;\n" +
            " uniform highp float numberOfSides;\n" +
            " uniform highp float coupledRadial;\n" +
            " uniform highp float globalTime;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     \n" +
            "     // normalize to the center\n" +
            "     highp vec2 p = textureCoordinate - 0.5;\n" +
            "     \n" +
            "     // cartesian to polar coordinates\n" +
            "     highp float r = 0.75*length(p);\n" +
            "     highp float a = atan(p.y, p.x);\n" +
            "     \n" +
            "     // kaleidoscope\n" +
            "     highp float sides = numberOfSides;\n" +
            "     highp float tau = radialFactor * 3.1416;\n" +
            "     \n" +
            "     a = mod(a, tau/sides);\n" +
            "     a = abs(a - tau/sides/coupledRadial);\n" +
            "     \n" +
            "     // polar to cartesian coordinates\n" +
            "     p = r * vec2(cos(a), sin(a));\n" +
            "     \n" +
            "     // sample the camera\n" +
            "     highp vec4 color = texture2D(inputImageTexture, p + globalTime);\n" +
            "     gl_FragColor = color;\n" +
            " }";
    private static final float RADIAL_FACTOR = 2.f;
    private static final float NUMBER_OF_SLIDES = 12.f;
    private static final double RATE = 0.5;
    /**
     * 2^0.2, about 1.1487, sent as coupledRadial.
     */
    private static final float DEFAULT_COUPLED = (float) Math.pow(2.0, 0.2);
    private static final float COUPLE_RADIAL = DEFAULT_COUPLED;
    /**
     * Evaluated once at class load to about 0.5042 and added to both sampling coordinates; being
     * constant, the effect does not animate.
     */
    private static final float GLOBAL_TIME = (float) Math.sin(0.016666666666666666) * 0.25f + 0.5f;
    private int gLRadialFactorLocation;
    private int gLNumberOfSlidesLocation;
    private int gLCoupledRadialLocation;
    private int gLGlobalTime;

    public GPUKaleidoscopeFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Read after super.onInit has built the program; each string must match a uniform name in
        // the shader.
        gLRadialFactorLocation = GLES20.glGetUniformLocation(getProgram(), "radialFactor");
        gLNumberOfSlidesLocation = GLES20.glGetUniformLocation(getProgram(), "numberOfSides");
        gLCoupledRadialLocation = GLES20.glGetUniformLocation(getProgram(), "coupledRadial");
        gLGlobalTime = GLES20.glGetUniformLocation(getProgram(), "globalTime");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Set before every draw with constant values, so each frame uses the same wedge geometry.
        GLES20.glUniform1f(gLRadialFactorLocation, RADIAL_FACTOR);
        GLES20.glUniform1f(gLNumberOfSlidesLocation, NUMBER_OF_SLIDES);
        GLES20.glUniform1f(gLCoupledRadialLocation, COUPLE_RADIAL);
        GLES20.glUniform1f(gLGlobalTime, GLOBAL_TIME);
    }
}
