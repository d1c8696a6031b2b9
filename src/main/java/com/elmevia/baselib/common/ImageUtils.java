package com.elmevia.baselib.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding helpers.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Decodes a drawable resource, subsampled by a power of two so that its shorter side stays at
     * least minSideLength (when positive) and it holds no more than maxNumOfPixels pixels (when
     * positive).
     */
    public static Bitmap decodeBitmap(Resources resources, int resId, int minSideLength, int maxNumOfPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds only: fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
        options.inJustDecodeBounds = false;
        // Keeps the resource from being scaled again for screen density after subsampling.
        options.inScaled = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Returns 1 when maxNumOfPixels is 0 or less, or when the bounds were not read. Otherwise it
     * doubles while the image has too many pixels and the next halving keeps the shorter side at
     * minSideLength. For example, 4000x3000 with max 1000000 gives 4 (12M, 3M, then 750000
     * pixels).
     */
    static int computeSampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
        int sampleSize = 1;
        while (width > 0 && height > 0) {
            int next = sampleSize * 2;
            int w = width / next;
            int h = height / next;
            boolean sideOk = minSideLength <= 0 || Math.min(w, h) >= minSideLength;
            boolean pixelsOk = (long) (width / sampleSize) * (height / sampleSize) <= maxNumOfPixels || maxNumOfPixels <= 0;
            if (pixelsOk || !sideOk) {
                break;
            }
            sampleSize = next;
        }
        return sampleSize;
    }
}
