package com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator;

import android.view.View;

import java.util.List;

/**
 * Drawn under the titles; told where they stand and how far the pager has moved.
 */
public interface IPagerIndicator {
    void onPageScrolled(List<View> titles, int position, float positionOffset);
}
