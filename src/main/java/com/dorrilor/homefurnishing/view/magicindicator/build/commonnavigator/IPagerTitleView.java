/*
 * Called on every title at each selection, with true only for the selected page's title.
 */
package com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator;

public interface IPagerTitleView {
    void onSelected(boolean selected);
}
