/*
 * Builds a one-filter group: a GPUImageScreenDragonFlyEyeFilter created by reflection, with a
 * bitmap decoded from the given drawable resource as its second input.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.BitmapFactory;

public class GPUImageDragonFlyEyeFilterGroup extends GPUImageFilterGroup {
    GPUImageMosaicFilter blurFilter;
    GPUImageFilter dragonFlyEyeFilter;

    public GPUImageDragonFlyEyeFilterGroup(Context context, int drawableResId) {
        dragonFlyEyeFilter = createDragonFlyEyeFilter(context, GPUImageScreenDragonFlyEyeFilter.class, drawableResId);
        addFilter(dragonFlyEyeFilter);
    }

    public GPUImageFilter createDragonFlyEyeFilter(Context context, Class<? extends GPUImageTwoInputFilter> filter, int drawableResId) {
        GPUImageTwoInputFilter twoInputFilter;
        GPUImageFilter gpuImageFilter = null;
        try {
            // newInstance needs a public no-argument constructor. On any failure the stack trace
            // is printed and null is returned, which the constructor still adds to the group.
            twoInputFilter = filter.newInstance();
            twoInputFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), drawableResId));
            gpuImageFilter = twoInputFilter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gpuImageFilter;
    }
}
