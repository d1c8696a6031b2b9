/*
 * Supplies a fixed two-page pager, MainFragment then MoreFragment, both created once in the
 * constructor, and forwards page selection to those of them that implement PageSelectedListener.
 */
package com.elmevia.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elmevia.fragment.MainFragment;
import com.elmevia.fragment.MoreFragment;

import java.util.ArrayList;
import java.util.List;

final class MainPagerAdapter extends FragmentStatePagerAdapter {

  private List<Fragment> fragments = new ArrayList<>();

  public MainPagerAdapter(FragmentManager fm) {
    super(fm);
    fragments.add(new MainFragment());
    fragments.add(new MoreFragment());
  }

  @Override public final Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override public final int getCount() {
    // Fixed at 2 to match the two fragments added in the constructor; a larger count would make
    // getItem throw IndexOutOfBoundsException.
    return 2;
  }

  public final void dispatchPageSelected(int position) {
    for (Fragment fragment : fragments) {
      if (PageSelectedListener.class.isInstance(fragment)) {
        PageSelectedListener.class.cast(fragment).onPageSelected(position);
      }
    }
  }
}
