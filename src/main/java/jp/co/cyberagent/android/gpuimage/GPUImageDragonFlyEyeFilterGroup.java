package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.BitmapFactory;

public class GPUImageDragonFlyEyeFilterGroup extends GPUImageFilterGroup {
    GPUImageMosaicFilter blurFilter;
    GPUImageFilter toonFilter;

    /**
     * Holds a single dragonfly-eye two-input filter; the drawable becomes its second texture.
     */
    public GPUImageDragonFlyEyeFilterGroup(Context context, int drawableResId) {
        toonFilter = createDragonFlyEyeFilter(context, GPUImageScreenDragonFlyEyeFilter.class, drawableResId);
        addFilter(toonFilter);
    }

    /**
     * Needs a public no-argument constructor; if construction fails the stack trace is printed and
     * null is returned, and the constructor above then adds null to the group.
     */
    public GPUImageFilter createDragonFlyEyeFilter(Context context, Class<? extends GPUImageTwoInputFilter> filter, int drawableResId) {
        GPUImageTwoInputFilter PropertyFilter;
        GPUImageFilter gpuImageFilter = null;
        try {
            PropertyFilter = filter.newInstance();
            PropertyFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), drawableResId));
            gpuImageFilter = PropertyFilter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gpuImageFilter;
    }
}
