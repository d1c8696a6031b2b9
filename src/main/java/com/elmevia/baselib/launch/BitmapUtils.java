package com.elmevia.baselib.launch;

import android.graphics.Bitmap;

/**
 * Bitmap helpers: a box blur over a scaled-down copy, and recycling.
 */
public final class BitmapUtils {
    private static final int SCALE = 4;
    private static final int RADIUS = 6;

    private BitmapUtils() {
    }

    /** Returns a new, blurred bitmap a quarter of the source's size; the source is left as it is. */
    public static Bitmap blur(Bitmap source) {
        // Quarter width and height, at least 1 pixel each: 1080x1920 becomes 270x480, one
        // sixteenth of the pixels.
        int width = Math.max(1, source.getWidth() / SCALE);
        int height = Math.max(1, source.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] pass = new int[pixels.length];
        // A horizontal pass into pass, then a vertical pass back into pixels. Together they
        // average a 13x13 box, with RADIUS 6 on each side.
        boxBlur(pixels, pass, width, height, 1, width);
        boxBlur(pass, pixels, height, width, width, 1);
        // createScaledBitmap can return the source itself when the size already matches, as with a
        // 1x1 source. Writing into it would change the source, so a new bitmap is made.
        Bitmap result = small.isMutable() && small != source ? small
                : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /** Averages each pixel with its RADIUS neighbours on either side along one axis. */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int c = in[base + k * step];
                    // >>> keeps alpha unsigned. Each channel sum divided by n stays within 0..255,
                    // so the repacked value fits.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
