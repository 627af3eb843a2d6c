package com.lorvirix.axon.model.researchstack.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

/**
 * Text field of the survey steps, styled with the step colour: underline and selection.
 */
public class MDEditText extends AppCompatEditText {

    public MDEditText(Context context) {
        super(context);
    }

    public MDEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MDEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Styles the field with the given colour: underline and a translucent selection highlight.
     */
    public void styleView(@ColorInt int color) {
        setUnderlineColor(color);
        setHighlightColor(Color.argb(0x60, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * Colours the underline, e.g. green or red for a valid or invalid entry.
     */
    public void setUnderlineColor(@ColorInt int color) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
    }
}
