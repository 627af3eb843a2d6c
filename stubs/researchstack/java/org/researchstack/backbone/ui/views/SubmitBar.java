/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.researchstack.backbone.R;
import org.researchstack.backbone.utils.LocaleUtils;

/**
 * The button bar under a step: Skip (negative) and Next (positive), or Cancel and Save while a
 * step is edited from the review step.
 */
public class SubmitBar extends LinearLayout {
    private static final int DISABLED_COLOR = Color.LTGRAY;

    private final TextView negative;
    private final TextView positive;
    private final TextView editCancel;
    private final TextView editSave;

    public SubmitBar(Context context) {
        this(context, null);
    }

    public SubmitBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubmitBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        negative = addButton(LocaleUtils.getLocalizedString(context, R.string.rsb_step_skip));
        View space = new View(context);
        addView(space, new LayoutParams(0, 1, 1f));
        editCancel = addButton(LocaleUtils.getLocalizedString(context, R.string.rsb_cancel));
        editSave = addButton(LocaleUtils.getLocalizedString(context, R.string.rsb_save));
        positive = addButton(LocaleUtils.getLocalizedString(context, R.string.rsb_next));
        updateView(false);
    }

    private TextView addButton(String title) {
        TextView button = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        button.setPadding(padding, padding, padding, padding);
        button.setText(title);
        button.setAllCaps(true);
        button.setClickable(true);
        button.setTextColor(Color.BLACK);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void setPositiveTitle(String title) {
        positive.setText(title);
    }

    public void setPositiveTitleColor(int color) {
        if (positive.isEnabled()) {
            positive.setTextColor(color);
        }
    }

    public void setPositiveAction(View.OnClickListener listener) {
        positive.setOnClickListener(listener);
    }

    public void setPositiveActionEnabled(int color) {
        positive.setEnabled(true);
        positive.setTextColor(color);
    }

    public void setPositiveActionDisabled() {
        positive.setEnabled(false);
        positive.setTextColor(DISABLED_COLOR);
    }

    public View getPositiveActionView() {
        return positive;
    }

    public void setNegativeTitle(String title) {
        negative.setText(title);
    }

    public void setNegativeTitleColor(int color) {
        negative.setTextColor(color);
    }

    public void setNegativeAction(View.OnClickListener listener) {
        negative.setOnClickListener(listener);
    }

    public View getNegativeActionView() {
        return negative;
    }

    public void setEditCancelAction(View.OnClickListener listener) {
        editCancel.setOnClickListener(listener);
    }

    public void setEditCancelColor(int color) {
        editCancel.setTextColor(color);
    }

    public View getEditCancelViewActionView() {
        return editCancel;
    }

    public void setEditSaveAction(View.OnClickListener listener) {
        editSave.setOnClickListener(listener);
    }

    public void setEditSaveColor(int color) {
        if (editSave.isEnabled()) {
            editSave.setTextColor(color);
        }
    }

    public void setEditSaveActionEnabled(int color) {
        editSave.setEnabled(true);
        editSave.setTextColor(color);
    }

    public View getEditSaveViewActionView() {
        return editSave;
    }

    /** Shows Cancel and Save in edit mode, Next otherwise; Skip is left as the step set it. */
    public void updateView(boolean isEditMode) {
        positive.setVisibility(isEditMode ? GONE : VISIBLE);
        editCancel.setVisibility(isEditMode ? VISIBLE : GONE);
        editSave.setVisibility(isEditMode ? VISIBLE : GONE);
    }

    /** Drops all click handlers, so an action cannot be sent twice. */
    public void clearActions() {
        positive.setOnClickListener(null);
        negative.setOnClickListener(null);
        editCancel.setOnClickListener(null);
        editSave.setOnClickListener(null);
    }
}
