/*
 * Applies a stretch distortion that magnifies the area around a centre point, fixed here at the
 * middle of the frame. The fragment shader remaps each pixel's texture coordinate before sampling.
 */
package com.prinorix.videorecording.core;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUStretchFilter extends GPUImageFilter {

    /**
     * Per axis, with d the distance from the centre in the -1..1 range, the pixel samples at 0.5d
     * + 0.5*smoothstep(0.25,0.5,d)*d. So d=0.2 samples at 0.1, a 2x zoom, while d=0.8 samples
     * unchanged at 0.8. sign() keeps each sample on the same side of the centre.
     */
    private static final String STRECHDISTORSION_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "uniform highp vec2 center;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "\thighp vec2 normCoord = 2.0 * textureCoordinate - 1.0;\n" +
            "\thighp vec2 normCenter = 2.0 * center - 1.0;\n" +
            "\t\n" +
            "\tnormCoord -= normCenter;\n" +
            "\tmediump vec2 s = sign(normCoord);\n" +
            "\tnormCoord = abs(normCoord);\n" +
            "\tnormCoord = 0.5 * normCoord + 0.5 * smoothstep(0.25, 0.5, normCoord) * normCoord;\n" +
            "\tnormCoord = s * normCoord;\n" +
            "\t\n" +
            "\tnormCoord += normCenter;\n" +
            "\t\n" +
            "\tmediump vec2 textureCoordinateToUse = normCoord / 2.0 + 0.5;\n" +
            "\t\n" +
            "\t\n" +
            "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n" +
            "}";

    private PointF center;
    private int centerLocation;

    public GPUStretchFilter() {
        super(NO_FILTER_VERTEX_SHADER, STRECHDISTORSION_FRAGMENT_SHADER);
        center = new PointF(0.5f, 0.5f);
    }

    @Override
    public void onInit() {
        super.onInit();
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The centre can only be sent after onInit has found its uniform location.
        setPoint(centerLocation, center);
    }
}
