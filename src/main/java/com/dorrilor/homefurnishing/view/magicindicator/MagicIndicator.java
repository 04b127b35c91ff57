/*
 * A frame that holds one navigator at a time and forwards pager events to it; ViewPagerHelper.bind
 * feeds these two methods from a ViewPager. Both calls are dropped while no navigator is set.
 */
package com.dorrilor.homefurnishing.view.magicindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.CommonNavigator;

/**
 * Holds a navigator (the row of page titles) and passes the pager's moves on to it.
 */
public class MagicIndicator extends FrameLayout {
    private CommonNavigator navigator;

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonNavigator getNavigator() {
        return navigator;
    }

    public void setNavigator(CommonNavigator navigator) {
        this.navigator = navigator;
        // Removes the previous navigator so that only the new one fills the frame.
        removeAllViews();
        addView(navigator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onPageScrolled(int position, float positionOffset) {
        if (navigator != null) navigator.onPageScrolled(position, positionOffset);
    }

    public void onPageSelected(int position) {
        if (navigator != null) navigator.onPageSelected(position);
    }
}
