/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.step.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.researchstack.backbone.R;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

import java.io.ByteArrayOutputStream;

/** Captures the participant's signature; the result is the signature as a Base64 PNG. */
public class ConsentSignatureStepLayout extends LinearLayout implements StepLayout {
    private Step step;
    private StepCallbacks callbacks;
    private SignatureView signatureView;

    public ConsentSignatureStepLayout(Context context) {
        this(context, null);
    }

    public ConsentSignatureStepLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConsentSignatureStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.rsb_step_layout_consent_signature, this, true);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = step;
        TextView title = findViewById(R.id.rsb_signature_title);
        title.setText(step.getTitle());
        title.setTextColor(step.getPrincipalTextColor());
        TextView text = findViewById(R.id.rsb_signature_text);
        text.setText(step.getText());
        text.setTextColor(step.getSecondaryTextColor());
        signatureView = findViewById(R.id.rsb_signature_view);

        SubmitBar submitBar = findViewById(R.id.rsb_submit_bar);
        submitBar.setPositiveActionDisabled();
        submitBar.setPositiveAction(v -> {
            if (signatureView.isSigned()) {
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, getStepResult());
            }
        });
        signatureView.setOnSignedListener(() -> submitBar.setPositiveActionEnabled(step.getColorSecondary()));
        submitBar.setNegativeTitle(LocaleUtils.getLocalizedString(getContext(), R.string.rsb_consent_signature_clear));
        submitBar.setNegativeTitleColor(step.getPrimaryColor());
        submitBar.setNegativeAction(v -> {
            signatureView.clear();
            submitBar.setPositiveActionDisabled();
        });
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public StepResult getStepResult() {
        if (signatureView == null || !signatureView.isSigned()) {
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        signatureView.getSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        StepResult<String> result = new StepResult<>(step);
        result.setResult(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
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
