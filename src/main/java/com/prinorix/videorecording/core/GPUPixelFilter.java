package com.prinorix.videorecording.core;

import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;

/**
 * Pixelate effect filter: the image is drawn as square blocks, setPixel(float) pixels wide, each
 * filled with the colour sampled in it.
 */
public class GPUPixelFilter extends GPUImagePixelationFilter {
}
