/*
 * A centred text title with 10 dp side padding that colours itself in onSelected. Both colours
 * start at 0 (transparent), so they must be set before the first selection is applied.
 */
package com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.titles;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.IPagerTitleView;

/**
 * A page title in selectedColor when its page is selected, else in normalColor.
 */
public class ColorTransitionPagerTitleView extends TextView implements IPagerTitleView {
    private int normalColor;
    private int selectedColor;

    public ColorTransitionPagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // Converts 10 dp to pixels by screen density: 30 px on a density-3 screen.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
    }

    public int getNormalColor() { return normalColor; }
    public void setNormalColor(int normalColor) { this.normalColor = normalColor; }
    public int getSelectedColor() { return selectedColor; }
    public void setSelectedColor(int selectedColor) { this.selectedColor = selectedColor; }

    @Override
    public void onSelected(boolean selected) {
        setTextColor(selected ? selectedColor : normalColor);
    }
}
