/*
 * Draws a rounded bar along the bottom of its own view and moves it between two titles as the
 * pager scrolls. onPageScrolled takes the title at position and the next one and finds the left
 * and right edges of each in this view's coordinates. It blends them by positionOffset through the
 * start and end interpolators, then invalidates. onDraw only paints the stored rectangle. Separate
 * interpolators let the two edges move at different rates.
 */
package com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.dorrilor.homefurnishing.view.magicindicator.build.commonnavigator.IPagerIndicator;

import java.util.List;

/**
 * A line under the selected title that follows the pager. MODE_EXACTLY draws it lineWidth wide,
 * MODE_MATCH_EDGE as wide as the title.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {
    public static final int MODE_MATCH_EDGE = 0;
    public static final int MODE_EXACTLY = 2;
    private int mode;
    private float lineHeight = 6;
    private float lineWidth = 40;
    private float roundRadius;
    private Interpolator startInterpolator = new LinearInterpolator();
    private Interpolator endInterpolator = new LinearInterpolator();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF line = new RectF();

    public LinePagerIndicator(Context context) {
        super(context);
    }

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public float getLineHeight() { return lineHeight; }
    public void setLineHeight(float lineHeight) { this.lineHeight = lineHeight; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public float getRoundRadius() { return roundRadius; }
    public void setRoundRadius(float roundRadius) { this.roundRadius = roundRadius; }
    public Interpolator getStartInterpolator() { return startInterpolator; }
    public void setStartInterpolator(Interpolator startInterpolator) { this.startInterpolator = startInterpolator; }
    public Interpolator getEndInterpolator() { return endInterpolator; }
    public void setEndInterpolator(Interpolator endInterpolator) { this.endInterpolator = endInterpolator; }

    public void setColors(Integer... colors) {
        // Only the first colour is used, and at least one must be passed.
        paint.setColor(colors[0]);
    }

    @Override
    public void onPageScrolled(List<View> titles, int position, float positionOffset) {
        if (titles.isEmpty()) return;
        // Both indices are clamped to the last title, so on the last page from and to are the same
        // view and the line stays still.
        View from = titles.get(Math.min(position, titles.size() - 1));
        View to = titles.get(Math.min(position + 1, titles.size() - 1));
        float fromLeft = left(from), toLeft = left(to);
        float fromRight = fromLeft + width(from), toRight = toLeft + width(to);
        // With linear interpolators, fromLeft 0, toLeft 100 and offset 0.25 give left 25; the
        // right edge blends the same way.
        line.left = fromLeft + (toLeft - fromLeft) * startInterpolator.getInterpolation(positionOffset);
        line.right = fromRight + (toRight - fromRight) * endInterpolator.getInterpolation(positionOffset);
        line.bottom = getHeight();
        line.top = getHeight() - lineHeight;
        invalidate();
    }

    private float width(View title) {
        return mode == MODE_EXACTLY ? lineWidth : title.getWidth();
    }

    private float left(View title) {
        // Subtracts the scroll of the title row's parent, so the line follows titles that have
        // scrolled. That parent is the HorizontalScrollView, or the navigator itself in adjust
        // mode.
        float x = title.getLeft() - ((View) title.getParent().getParent()).getScrollX();
        return mode == MODE_EXACTLY ? x + (title.getWidth() - lineWidth) / 2 : x;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(line, roundRadius, roundRadius, paint);
    }
}
