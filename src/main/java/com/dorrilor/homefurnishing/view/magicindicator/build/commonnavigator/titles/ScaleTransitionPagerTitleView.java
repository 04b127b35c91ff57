package com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.titles;

import android.content.Context;

/**
 * A colour title that also grows when its page is selected.
 */
public class ScaleTransitionPagerTitleView extends ColorTransitionPagerTitleView {
    public ScaleTransitionPagerTitleView(Context context) {
        super(context);
    }

    @Override
    public void onSelected(boolean selected) {
        super.onSelected(selected);
        setScaleX(selected ? 1f : 0.75f);
        setScaleY(selected ? 1f : 0.75f);
    }
}
