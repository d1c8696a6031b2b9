/*
 * Reports a page change only when scrolling stops, taking the first fully visible item of a
 * LinearLayoutManager.
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.lsjwzh:recyclerviewpager (not served by Maven Central): a RecyclerView that
 * snaps to one item per page and tells its listeners when the page under it changes.
 */
public class RecyclerViewPager extends RecyclerView {
  private final List<OnPageChangedListener> listeners = new ArrayList<>();
  private int currentPosition = -1;

  public RecyclerViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    new PagerSnapHelper().attachToRecyclerView(this);
  }

  public void addOnPageChangedListener(OnPageChangedListener listener) {
    listeners.add(listener);
  }

  @Override public void onScrollStateChanged(int state) {
    super.onScrollStateChanged(state);
    if (state == SCROLL_STATE_IDLE && getLayoutManager() instanceof LinearLayoutManager) {
      int position = ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition();
      if (position != NO_POSITION && position != currentPosition) {
        int old = currentPosition;
        currentPosition = position;
        for (OnPageChangedListener listener : new ArrayList<>(listeners)) {
          listener.OnPageChanged(old, position);
        }
      }
    }
  }

  public interface OnPageChangedListener {
    void OnPageChanged(int oldPosition, int newPosition);
  }
}
