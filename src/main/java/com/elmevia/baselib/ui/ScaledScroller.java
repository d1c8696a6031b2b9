package com.elmevia.baselib.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that multiplies every requested scroll duration by durationFactor.
 */
public final class ScaledScroller extends Scroller
{
    /**
     * The factor to multiply the calculated time.
     */
    private double durationFactor = 1.0;

    /**
     * Creates a scroller with the specified interpolator.
     *
     * @param context The context.
     * @param interpolator The interpolator.
     */
    public ScaledScroller(Context context, Interpolator interpolator)
    {
        super(context, interpolator);
    }

    /**
     * Sets the duration factor; zero makes scrolls complete immediately.
     *
     * @param durationFactor The factor to multiply every scroll duration by.
     */
    public final void setDurationFactor(double durationFactor)
    {
        this.durationFactor = durationFactor;
    }

    /**
     * @see android.widget.Scroller#startScroll(int, int, int, int, int)
     */
    @Override
    public final void startScroll(int x, int y, int dx, int dy, int duration)
    {
        // The product is truncated to int: 250 ms × 0.5 gives 125, and any duration × 0 gives 0.
        super.startScroll(x, y, dx, dy, (int) (duration * durationFactor));
    }
}
