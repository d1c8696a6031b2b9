/*
 * Builds one text page per filter for a ViewPager and also listens to that pager. The page index
 * picks the filter from FILTERS, and a selected page passes that filter to the bound edit
 * fragment. attachToPager opens the pager on the filter stored in the preferences. setSuspended
 * lets the pages move without changing the filter.
 */
package com.elmevia.filterpager;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevia.R;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.fragment.VideoSingleEditFragment;
import com.elmevia.videoedit.FilterType;

/**
 * The result page's filter pager: one page, showing the filter's name, for each filter the
 * renderer builds. Swiping to a page selects its filter on the edit fragment, unless paging is
 * suspended (while the clip is being rendered and saved).
 */
public final class FilterPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * FILTERS and NAMES are read with the same page index, so they must keep the same length and
     * order.
     */
    static final FilterType[] FILTERS = {
        FilterType.FILTER_ROSY, FilterType.FILTER_PINK, FilterType.FILTER_TOKYO,
        FilterType.FILTER_DARK, FilterType.FILTER_ORIGINAL
    };
    private static final int[] NAMES = {
        R.string.filter_rosy, R.string.filter_pink, R.string.filter_tokyo,
        R.string.filter_dark, R.string.filter_original
    };

    private final Context context;
    private VideoSingleEditFragment fragment;
    private boolean suspended;

    public FilterPagerAdapter(Context context) {
        this.context = context;
    }

    /** Shows these pages in the pager, starting at the filter chosen last time. */
    public void attachToPager(ViewPager pager) {
        pager.setAdapter(this);
        pager.addOnPageChangeListener(this);
        AnalyticsHelper.getInstance();
        // Looks up the last filter by its ID; if none is stored the ID is rosy's, which is page 0.
        int stored = AnalyticsHelper.getInt("GLVideoSurfaceView.pref.key.stored_filter_type",
            FilterType.FILTER_ROSY.getID());
        for (int i = 0; i < FILTERS.length; i++) {
            if (FILTERS[i].getID() == stored) {
                // The listener is added first, so moving to a page other than the current one is
                // reported through onPageSelected; if no filter matches the stored ID, the pager
                // keeps its current page.
                pager.setCurrentItem(i, false);
            }
        }
    }

    public void setFragment(VideoSingleEditFragment fragment) {
        this.fragment = fragment;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    @Override
    public int getCount() {
        return FILTERS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its own view, since instantiateItem returns the label itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView label = new TextView(context);
        label.setText(NAMES[position]);
        label.setTextColor(Color.WHITE);
        label.setTextSize(20f);
        label.setGravity(Gravity.CENTER);
        container.addView(label);
        return label;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onPageSelected(int position) {
        // Swipes while suspended, or before a fragment is set, change the page but not the filter.
        if (!suspended && fragment != null) {
            fragment.setFilter(FILTERS[position]);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
