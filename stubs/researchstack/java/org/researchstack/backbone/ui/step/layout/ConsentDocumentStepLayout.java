/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.step.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.researchstack.backbone.R;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.ConsentDocumentStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

/**
 * Shows the consent document with Agree and Disagree. Agree asks to confirm (with the step's
 * confirm message) and saves true; Disagree saves false.
 */
public class ConsentDocumentStepLayout extends LinearLayout implements StepLayout {
    private Step step;
    private StepCallbacks callbacks;
    private Boolean agreed;

    public ConsentDocumentStepLayout(Context context) {
        this(context, null);
    }

    public ConsentDocumentStepLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConsentDocumentStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.rsb_step_layout_consent_doc, this, true);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = step;
        WebView webView = findViewById(R.id.rsb_consent_webview);
        webView.loadDataWithBaseURL(null, consentHtml(step), "text/html", "UTF-8", null);

        SubmitBar submitBar = findViewById(R.id.rsb_submit_bar);
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_agree));
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        submitBar.setPositiveAction(v -> new AlertDialog.Builder(getContext())
                .setTitle(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_consent_review_alert_title))
                .setMessage(confirmMessage(step))
                .setPositiveButton(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_agree), (dialog, which) -> save(true))
                .setNegativeButton(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_cancel), null)
                .show());
        submitBar.setNegativeTitle(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_consent_review_disagree));
        submitBar.setNegativeTitleColor(step.getPrimaryColor());
        submitBar.setNegativeAction(v -> save(false));
    }

    private void save(boolean agree) {
        agreed = agree;
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, getStepResult());
    }

    /** The HTML of a ConsentDocumentStep, or of another step type offering getConsentHTML(). */
    private static String consentHtml(Step step) {
        if (step instanceof ConsentDocumentStep) {
            return ((ConsentDocumentStep) step).getConsentHTML();
        }
        try {
            return (String) step.getClass().getMethod("getConsentHTML").invoke(step);
        } catch (ReflectiveOperationException e) {
            return step.getText();
        }
    }

    private String confirmMessage(Step step) {
        String message = step instanceof ConsentDocumentStep ? ((ConsentDocumentStep) step).getConfirmMessage() : null;
        return message != null ? message : LocaleUtils.getLocalizedString(getContext(), R.string.rsb_consent_review_reason);
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public StepResult getStepResult() {
        if (agreed == null) {
            return null;
        }
        StepResult<Boolean> result = new StepResult<>(step);
        result.setResult(agreed);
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
