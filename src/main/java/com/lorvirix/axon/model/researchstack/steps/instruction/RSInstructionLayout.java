/*
 * Shows an RSInstructionStep as a title, an HTML description, an optional image read from a facet
 * file and a Next button. The host calls setCallbacks, which stores the given callbacks unchanged,
 * and initialize, which stores the step and fills every view in initializeStep. The image is read
 * synchronously from the shared Axon instance's general output directory while a tinted loader is
 * shown. Tapping Next saves a StepResult of true, and going back saves with a null result;
 * getStepResult itself always returns null.
 */
package com.lorvirix.axon.model.researchstack.steps.instruction;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.R;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.Facet;

import java.io.FileNotFoundException;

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
 * Custom RSB instruction step so we can apply our theme colors
 *
 * Layout that shows a title, a description and an optional image facet
 * <p>
 */
public class RSInstructionLayout extends RelativeLayout implements StepLayout {

    /**
     * Used exactly as passed to setCallbacks. It must be set before a back event or a Next tap,
     * since both call it.
     */
    public StepCallbacks callbacks;

    public RSInstructionStep step;

    public RSInstructionLayout(Context context) {
        super(context);
        inflateViews();
    }

    public RSInstructionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews();
    }

    public RSInstructionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews();
    }

    /**
     * Inflates the instruction layout into this view with attach set to true, so findViewById on
     * this layout finds its children.
     */
    private void inflateViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.md_layout_instruction_step, this, true);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // The result argument is ignored, and a step that is not an RSInstructionStep fails this
        // cast.
        this.step = (RSInstructionStep) step;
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
        // Saves with ACTION_PREV and a null result, then returns false so the back event counts as
        // not consumed.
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
        this.callbacks = callbacks;
    }

    @Override
    public void isEditView(boolean editView) {
    }

    @Override
    public void setRemoveFromBackStack(boolean isEditView) {
    }

    /**
     * The title and the description are each hidden when null or empty, and each is shown and
     * colored when it has text.
     */
    public void initializeStep() {
        final TextView titleTextView = (TextView) findViewById(R.id.title);
        if (step.getText() != null
                && !step.getText().isEmpty()) {
            titleTextView.setVisibility(VISIBLE);
            titleTextView.setText(step.getText());
            titleTextView.setTextColor(step.getPrincipalTextColor());
        } else {
            titleTextView.setVisibility(GONE);
        }

        final TextView descriptionView = (TextView) findViewById(R.id.description);
        if (step.getDescription() != null
                && !step.getDescription().isEmpty()) {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(Html.fromHtml(step.getDescription()));
            descriptionView.setTextColor(step.getSecondaryTextColor());
            descriptionView.setMovementMethod(new TextViewLinkHandler() {

                @Override
                public void onLinkClick(String url) {
                    // Link URLs are turned into absolute paths by the shared ResourcePathManager
                    // and open in a web document screen titled with the step title.
                    String path = ResourcePathManager.getInstance()
                            .generateAbsolutePath(0, url);
                    Intent intent = ViewWebDocumentActivity.newIntentForContent(getContext(), step.getTitle(), path);
                    getContext().startActivity(intent);
                }
            });
        } else {
            descriptionView.setVisibility(GONE);
        }

        // Setup Loading indicator color filter (and show it if there is a facet)
        final ProgressBar mdLoaderIndicator = findViewById(R.id.md_loader);
        // The loader's indeterminate drawable is tinted with the step's primary color through
        // SRC_IN, whether or not the loader is shown later.
        mdLoaderIndicator.getIndeterminateDrawable().setColorFilter(step.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        // With a facet, the loader becomes visible, which also satisfies the visibility test just
        // below. Without a facet, both blocks are skipped.
        if(step.getFacet() != null) {
            mdLoaderIndicator.setVisibility(VISIBLE);
        }
        // Load Facet contents
        if(step.getFacet() != null && mdLoaderIndicator.getVisibility() == VISIBLE) {
            // Try to find an image facet
            final Facet facet = step.getFacet();

            Bitmap bmp = null;
            try {
                // The file is found from the shared instance's general output directory and the
                // facet's file name, and the cast requires that instance to be an MDAxonInternal.
                // A missing file is printed and leaves bmp null.
                bmp = AxonUtils.getBitmapFromFile(((MDAxonInternal)Axon.sharedInstance()).getGeneralOutputDirectory(), facet.getFilename());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Without a bitmap, the loader is hidden and no image is set.
            if(bmp != null) {
                // Show as image
                try {
                    // If setting the image throws, the error is printed and the loader stays
                    // visible.
                    ImageView facetImage = findViewById(R.id.instruction_image);
                    facetImage.setImageBitmap(bmp);
                    mdLoaderIndicator.setVisibility(GONE);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                mdLoaderIndicator.setVisibility(GONE);
            }
        }

        final SubmitBar submitBar = (SubmitBar) findViewById(R.id.submit_bar);
        // Only the positive button is used. It gets the localized Next label in the step's
        // secondary color.
        submitBar.getNegativeActionView().setVisibility(GONE);
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_next));
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        submitBar.setPositiveAction(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh result set to true and sends it with ACTION_NEXT, then
                // clears the bar's actions.
                StepResult result = new StepResult<>(step);
                result.setResult(true);
                callbacks.onSaveStep(
                        StepCallbacks.ACTION_NEXT,
                        step,
                        result);
                submitBar.clearActions();
            }
        });
    }
}
