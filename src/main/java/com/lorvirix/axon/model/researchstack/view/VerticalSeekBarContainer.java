package com.lorvirix.axon.model.researchstack.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows its child (a SeekBar) turned upright: the child is measured with the container's height
 * as its width and laid out rotated by -90 degrees, so its start is at the bottom.
 */
public class VerticalSeekBarContainer extends FrameLayout {

    public VerticalSeekBarContainer(Context context) {
        super(context);
    }

    public VerticalSeekBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBarContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        View child = getChildAt(0);
        // width and height are swapped for the rotated child
        child.measure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(child.getMeasuredHeight(), child.getMeasuredWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 0) {
            return;
        }
        View child = getChildAt(0);
        int childWidth = child.getMeasuredWidth();
        child.layout(0, 0, childWidth, child.getMeasuredHeight());
        child.setPivotX(0);
        child.setPivotY(0);
        child.setRotation(-90);
        child.setTranslationY(childWidth);
    }
}
