/*
 * Callback that MainPagerAdapter.dispatchPageSelected invokes on each fragment implementing it,
 * passing the selected position.
 */
package com.elmevia.activity;

public interface PageSelectedListener {
  void onPageSelected(int position);
}
