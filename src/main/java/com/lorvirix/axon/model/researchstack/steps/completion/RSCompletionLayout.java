/*
 * Shows the end-of-task screen for an RSCompletionStep: a title, an optional HTML description, a
 * Done button and a success or failure checkmark whose drawable is started as an animation. The
 * host calls setCallbacks and initialize, and initialize stores the step and fills every view from
 * it in initializeStep. Results never come from getStepResult, which returns null. Each save this
 * layout makes goes through the wrapper built in setCallbacks, which replaces the passed result
 * with a StepResult holding the step's isSuccess flag before forwarding it.
 */
package com.lorvirix.axon.model.researchstack.steps.completion;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;

import com.lorvirix.axon.R;

import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ViewWebDocumentActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.step.layout.TextViewLinkHandler;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

/**
 * Custom RSB completion step so we can apply our theme colors
 *
 * Layout that shows an animated checkmark finished screen on task completion
 * <p>
 */
public class RSCompletionLayout extends RelativeLayout implements StepLayout {

    /**
     * Holds the wrapper built in setCallbacks, not the object passed in. It must be set before a
     * back event or a Done tap, since both call it.
     */
    public StepCallbacks callbacks;

    public RSCompletionStep step;

    /**
     * The checkmark view chosen in initializeStep from the success flag; it is null until then.
     */
    public ImageView animatedIndicator;

    public RSCompletionLayout(Context context) {
        super(context);
        inflateViews();
    }

    public RSCompletionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews();
    }

    public RSCompletionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews();
    }

    /**
     * Each constructor inflates the completion layout straight into this view with attach set to
     * true, so findViewById on this layout finds the title, description, submit bar and
     * checkmarks.
     */
    private void inflateViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.md_layout_completion_step, this, true);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // The result argument is ignored, and a step that is not an RSCompletionStep fails this
        // cast with a ClassCastException.
        this.step = (RSCompletionStep) step;
        initializeStep();
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public StepResult getStepResult() {
        return null;
    }

    @Override
    public boolean isBackEventConsumed() {
        // The backward save goes through the wrapper, so its result is still the success flag.
        // Returning false reports the back event as not consumed.
        callbacks.onSaveStep(
                StepCallbacks.ACTION_PREV,
                step,
                null);
        return false;
    }

    @Override
    public void setCancelEditMode(boolean editMode) {
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        // Inside the anonymous class, the name callbacks resolves to the parameter, which shadows
        // the field, so the wrapper forwards to the host's callbacks and not to itself.
        this.callbacks = new StepCallbacks()
        {
            @Override
            public void onSaveStep(int action, Step step, StepResult result)
            {
                //Submit whether the step succeeded
                StepResult stepResult = new StepResult<>(step);
                // Whatever result the caller passed is dropped, including the null from the back
                // and Done paths. The saved value is the Boolean from isSuccess, for example true
                // for a successful task. The cast requires the step passed in to be an
                // RSCompletionStep.
                stepResult.setResult(((RSCompletionStep)step).isSuccess());

                callbacks.onSaveStep(action, step, stepResult);
            }

            @Override
            public void onCancelStep()
            {
                callbacks.onCancelStep();
            }

            // Edit cancel, action bar visibility and skip are swallowed here and never reach the
            // host's callbacks.
            @Override
            public void onEditCancelStep() { }

            @Override
            public void setActionbarVisible(boolean visible) { }

            @Override
            public void onSkipStep(Step step, @Nullable StepResult currentResult, @Nullable StepResult modifiedResult) { }

        };
    }

    @Override
    public void isEditView(boolean editView) {
    }

    @Override
    public void setRemoveFromBackStack(boolean isEditView) {
    }

    public void initializeStep() {
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(step.getText());
        titleTextView.setTextColor(step.getPrincipalTextColor());

        // The description view is only touched when the text is non-empty; otherwise it keeps the
        // visibility the inflated layout gives it.
        if (step.getDescription() != null
                && !step.getDescription().isEmpty()) {
            TextView descriptionView = (TextView) findViewById(R.id.description);
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(Html.fromHtml(step.getDescription()));
            descriptionView.setTextColor(step.getSecondaryTextColor());
            descriptionView.setMovementMethod(new TextViewLinkHandler() {

                @Override
                public void onLinkClick(String url) {
                    // Links in the HTML are turned into absolute paths by the shared
                    // ResourcePathManager and open in a web document screen titled with the step
                    // title.
                    String path = ResourcePathManager.getInstance()
                            .generateAbsolutePath(0, url);
                    Intent intent = ViewWebDocumentActivity.newIntentForContent(getContext(), step.getTitle(), path);
                    getContext().startActivity(intent);
                }
            });
        }

        final SubmitBar submitBar = (SubmitBar) findViewById(R.id.submit_bar);
        submitBar.getNegativeActionView().setVisibility(GONE);
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_done));
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        // Done sends an ACTION_NEXT save with a null result, which the wrapper replaces with the
        // success flag, and then clears the bar's actions.
        submitBar.setPositiveAction(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onSaveStep(
                        StepCallbacks.ACTION_NEXT,
                        step,
                        null);
                submitBar.clearActions();
            }
        });

        // Exactly one of the two checkmark views is made visible; the other keeps its inflated
        // visibility.
        if(step.isSuccess()) {
            this.animatedIndicator = (ImageView) findViewById(R.id.checkmark_success);
        } else {
            this.animatedIndicator = (ImageView) findViewById(R.id.checkmark_failure);
        }
        // The background behind either checkmark is tinted with the step's secondary color.
        ImageViewCompat.setImageTintList(findViewById(R.id.checkmark_background), ColorStateList.valueOf(step.getColorSecondary()));
        // The chosen view's drawable must implement Animatable, or the cast on the next line
        // throws; starting it runs the drawable's animation.
        animatedIndicator.setVisibility(VISIBLE);
        ((Animatable)this.animatedIndicator.getDrawable()).start();
    }
}
