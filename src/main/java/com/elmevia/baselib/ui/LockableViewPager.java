package com.elmevia.baselib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import com.elmevia.baselib.R;

import java.lang.reflect.Field;

/**
 * ViewPager whose swiping can be turned off. While locked, touches are neither intercepted nor
 * consumed, so they still reach child views.
 */
public class LockableViewPager extends ViewPager
{
    private ScaledScroller scroller = null;

    private boolean locked;

    /**
     * Constructor.
     *
     * @param context App context.
     *
     */
    public LockableViewPager(Context context)
    {
        super(context);

        locked = true;
    }

    /**
     * Constructor.
     *
     * @param context App context.
     * @param attrs   Attribute set.
     *
     */
    public LockableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        locked = true;

        // The XML "locked" attribute defaults to false when absent, so it overrides the true set
        // just above.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.LockableViewPager, 0, 0);
        try {
            locked = typedArray.getBoolean(R.styleable.LockableViewPager_locked, false);
        }
        finally {
            // Recycled in finally so the typed array is returned even if reading the attribute
            // throws.
            typedArray.recycle();
        }

        // Replaces the pager's scroller so that page changes happen without animation.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
            sInterpolator.setAccessible(true);

            // Reuses the pager's own static interpolator. A duration factor of 0 makes every page
            // change complete without animation.
            scroller = new ScaledScroller(getContext(), (Interpolator) sInterpolator.get(null));
            scroller.setDurationFactor(0);

            // If any reflective step throws, the exception is ignored and the pager keeps its
            // stock animated scroller.
            mScroller.set(this, scroller);
        }
        catch (Exception ex) {

        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (!locked)
            return super.onInterceptTouchEvent(event);

        // Returning false lets the touch pass on to children instead of starting a page drag.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!locked)
            return super.onTouchEvent(event);

        return false;
    }

    /**
     * Locks or unlocks the view pager paging.
     *
     * @param value True locks the pager, false lets it page again.
     */
    public final void lock(boolean value)
    {
        locked = value;
    }
}
