/*
 * Pixel sizes of the app window, the whole display and the status bar, and dp-to-pixel conversion.
 */
package com.elmevia.baselib.launch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes and dp conversion.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static int dpToPx(float dp) {
        // Uses the system resources' density instead of a context's, so it needs no Context. At
        // density 2.75, 16dp gives 44px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The size of the window area apps draw in. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The whole display's size, system bars included. */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize counts the system bars, which the DisplayMetrics used by getScreenSize can
        // leave out.
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static int getScreenWidth(Context context) {
        return getScreenSize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return getScreenSize(context).y;
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks up the framework's status_bar_height dimension by name. When it is not found, the
        // id is 0 and the height 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
