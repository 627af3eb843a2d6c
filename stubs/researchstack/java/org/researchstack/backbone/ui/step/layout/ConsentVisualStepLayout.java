/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.step.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.researchstack.backbone.R;
import org.researchstack.backbone.model.ConsentSection;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.ConsentVisualStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ConsentTaskActivity;
import org.researchstack.backbone.ui.ViewWebDocumentActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

/** Shows one consent section (image, title, summary, "learn more"); Next saves true. */
public class ConsentVisualStepLayout extends LinearLayout implements StepLayout {
    private ConsentVisualStep step;
    private StepCallbacks callbacks;

    public ConsentVisualStepLayout(Context context) {
        this(context, null);
    }

    public ConsentVisualStepLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConsentVisualStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.rsb_step_layout_consent_visual, this, true);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = (ConsentVisualStep) step;
        ConsentSection section = this.step.getSection();
        TextView title = findViewById(R.id.rsb_consent_title);
        TextView summary = findViewById(R.id.rsb_consent_summary);
        TextView learnMore = findViewById(R.id.rsb_consent_learn_more);
        ImageView image = findViewById(R.id.rsb_consent_image);

        title.setText(section.getTitle());
        title.setTextColor(step.getPrincipalTextColor());
        summary.setText(section.getSummary() != null ? Html.fromHtml(section.getSummary()) : null);
        summary.setTextColor(step.getSecondaryTextColor());

        String imagePath = section.getCustomImageName();
        if (imagePath != null && !new File(imagePath).isAbsolute() && getContext() instanceof ConsentTaskActivity
                && ((ConsentTaskActivity) getContext()).getOutputDirectory() != null) {
            imagePath = new File(((ConsentTaskActivity) getContext()).getOutputDirectory(), imagePath).getPath();
        }
        Bitmap bitmap = imagePath != null ? BitmapFactory.decodeFile(imagePath) : null;
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setVisibility(GONE);
        }

        final String html = !TextUtils.isEmpty(section.getHtmlContent()) ? section.getHtmlContent() : section.getContent();
        if (!TextUtils.isEmpty(html) || section.getContentUrl() != null) {
            learnMore.setText(!TextUtils.isEmpty(section.getCustomLearnMoreButtonTitle())
                    ? section.getCustomLearnMoreButtonTitle()
                    : LocaleUtils.getLocalizedString(getContext(), R.string.rsb_consent_section_more_info));
            learnMore.setTextColor(step.getColorSecondary());
            learnMore.setOnClickListener(v -> getContext().startActivity(!TextUtils.isEmpty(html)
                    ? ViewWebDocumentActivity.newIntentForHtml(getContext(), section.getTitle(), html)
                    : ViewWebDocumentActivity.newIntentForContent(getContext(), section.getTitle(), section.getContentUrl().toString())));
        } else {
            learnMore.setVisibility(GONE);
        }

        SubmitBar submitBar = findViewById(R.id.rsb_submit_bar);
        submitBar.getNegativeActionView().setVisibility(GONE);
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        submitBar.setPositiveAction(v -> callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, getStepResult()));
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public StepResult getStepResult() {
        StepResult<Boolean> result = new StepResult<>(step);
        result.setResult(true);
        return result;
    }

    @Override
    public boolean isBackEventConsumed() {
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }

    @Override
    public void setCancelEditMode(boolean isCancelEdit) {
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void isEditView(boolean isEditView) {
    }

    @Override
    public void setRemoveFromBackStack(boolean removeFromBackStack) {
    }
}
