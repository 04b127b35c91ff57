/*
 * Builds the title row from an adapter and keeps the titles and the indicator in step with the
 * pager. setAdapter creates one title view per index and puts them in a weighted row (adjust mode)
 * or a horizontally scrolling row. It adds the adapter's indicator on top, then re-applies the
 * stored position. onPageSelected marks the selected title and resets the offset to 0.
 * onPageScrolled records position and offset, so that onLayout can place the indicator again once
 * the titles have real sizes.
 */
package com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of titles from the adapter, the indicator drawn over it. In adjust mode the titles share the
 * width; otherwise the row scrolls.
 */
public class CommonNavigator extends FrameLayout {
    private CommonNavigatorAdapter adapter;
    private boolean adjustMode;
    private final List<View> titles = new ArrayList<>();
    private IPagerIndicator indicator;
    private int position;
    private float offset;

    public CommonNavigator(Context context) {
        super(context);
    }

    public boolean isAdjustMode() {
        return adjustMode;
    }

    /**
     * Only setAdapter reads this, so it must be set before the adapter to have any effect.
     */
    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
    }

    public CommonNavigatorAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        titles.clear();
        LinearLayout row = new LinearLayout(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each title is cast to View, so every IPagerTitleView the adapter returns must also
            // be a View.
            View title = (View) adapter.getTitleView(getContext(), i);
            titles.add(title);
            // Width 0 with weight 1 splits the row equally: four titles on a 400 px row get 100 px
            // each.
            row.addView(title, adjustMode ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        if (adjustMode) {
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            HorizontalScrollView scroll = new HorizontalScrollView(getContext());
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(row);
            addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator != null) {
            addView((View) indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Marks the stored page on the new titles; this is 0 before any pager event.
        onPageSelected(position);
    }

    public void onPageScrolled(int position, float positionOffset) {
        this.position = position;
        offset = positionOffset;
        if (indicator != null) indicator.onPageScrolled(titles, position, positionOffset);
    }

    public void onPageSelected(int position) {
        for (int i = 0; i < titles.size(); i++) {
            ((IPagerTitleView) titles.get(i)).onSelected(i == position);
        }
        onPageScrolled(position, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (indicator != null) indicator.onPageScrolled(titles, position, offset);
    }
}
