/*
 * Connects a ViewPager to a MagicIndicator by adding a page-change listener that passes scroll
 * progress and selection straight through.
 */
package com.dorrilor.homefurnishing.view.magicindicator;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerHelper {
    /**
     * Keeps the indicator on the pager's page.
     */
    public static void bind(final MagicIndicator indicator, ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
            }
        });
        // Syncs the indicator with the current page right away, because the listener fires only on
        // later changes.
        indicator.onPageSelected(viewPager.getCurrentItem());
    }
}
