/*
 * Builds and checks the answer view for a single text question step in a ResearchStack flow.
 * getBodyView inflates the layout and sets up the main field. For a "password" account mapping it
 * also sets up a second confirmation field. It attaches text and focus listeners that colour
 * underlines and show valid or invalid markers as the user types. For password steps, a debounced
 * runnable asks the shared Axon instance to rate the password, and PasswordStrengthHandler stores
 * the verdict in passwordStrong and passwordStrongText. getBodyAnswerState reads those fields and
 * the field text to decide whether the step may advance, and getStepResult copies the text into
 * the StepResult; both rely on the views getBodyView looks up, so it must run first.
 */
package com.lorvirix.axon.model.researchstack.steps.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.R;
import com.lorvirix.axon.callbacks.PasswordStrengthCallback;
import com.lorvirix.axon.model.researchstack.view.MDEditText;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.Fault;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;

public class RSTextBody implements StepBody {

    /**
     * Debounce delay in milliseconds, as passed to Handler.postDelayed, between the last edit or
     * focus loss of the password field and the strength request.
     */
    public static final long PASSWORD_STRENGTH_VALIDATION_DELAY = 250L;
    public RSTextStep step;
    public TextView question;
    /**
     * Layout mode given to getBodyView. When it is 1, failed checks also turn the question and
     * fields to the failure colour and return a BodyAnswer with a specific message; otherwise most
     * failures return plain BodyAnswer.INVALID.
     */
    public int viewType;
    public MDEditText textEntry;
    public ImageView invalidIcon;
    public ImageView validIcon;
    public TextView invalidReasonTitle;
    public TextView invalidReasonDescription;
    /**
     * Confirmation field. Its container is shown only for the "password" account mapping, but for
     * every step it is still looked up, styled, tinted and, when not secure, filled with a
     * previous answer.
     */
    public MDEditText textEntryVerify;
    public StepResult<String> result;
    public InputMethodManager inputMethodManager;
    public ViewGroup parent;
    /**
     * Strength-check task, rebuilt on each getBodyView call. It also serves as the key for
     * removeCallbacks, so at most one check is pending at a time.
     */
    public Runnable passwordStrengthValidator;
    public Context context;
    /**
     * Set by PasswordStrengthHandler from each check's outcome. getBodyAnswerState counts it only
     * together with passwordStrongText.
     */
    public boolean passwordStrong = false;
    /**
     * Text that the most recent passing strength check ran on. A later failing check does not
     * clear it, so it must be read together with passwordStrong.
     */
    private String passwordStrongText;

    /**
     * The step must be an RSTextStep, or the cast throws ClassCastException. A null result is
     * replaced with an empty one tied to the step, so getBodyView and getStepResult can read and
     * write it.
     */
    public RSTextBody(Step step, StepResult result) {
        this.step = (RSTextStep) step;
        if (result == null) {
            result = new StepResult<>(step);
        }
        this.result = result;
        // Starts the shared empty flag as true; the first text watcher in getBodyView updates it
        // on every edit.
        isStepEmpty.postValue(true);
    }

    /**
     * When bad is true, applies the failure colour to the question text and to both field tints.
     * Otherwise it restores the principal text colour and black tints; getBodyAnswerState calls it
     * with false before each check.
     */
    private void badAnswer(boolean bad) {
        if (bad) {
            question.setTextColor(step.getActionFailedColor());
            ViewCompat.setBackgroundTintList(
                    textEntry, ColorStateList.valueOf(step.getActionFailedColor()));
            ViewCompat.setBackgroundTintList(
                    textEntryVerify, ColorStateList.valueOf(step.getActionFailedColor()));
        } else {
            question.setTextColor(step.getPrincipalTextColor());
            ViewCompat.setBackgroundTintList(
                    textEntry, ColorStateList.valueOf(Color.BLACK));
            ViewCompat.setBackgroundTintList(
                    textEntryVerify, ColorStateList.valueOf(Color.BLACK));
        }
    }

    private void clearFieldValidations() {
        hideFieldInvalidState();
        hideFieldValidState();
    }

    private void hideFieldInvalidState() {
        invalidIcon.setVisibility(View.GONE);
        invalidReasonTitle.setVisibility(View.GONE);
        invalidReasonDescription.setVisibility(View.GONE);
    }

    private void hideFieldValidState() {
        validIcon.setVisibility(View.GONE);
    }

    /**
     * Compiles the step's regex on every call and uses matches(), so the whole text must fit. With
     * "[0-9]+", "123" passes but "12a" fails. With no regex, any text passes, including an empty
     * one.
     */
    private boolean isTextValid(String text) {
        if (step.getValidationRegex() != null) {
            Pattern r = Pattern.compile(step.getValidationRegex());
            Matcher matcher = r.matcher(text);
            return matcher.matches();
        } else {
            return true;
        }
    }

    /**
     * Shows the invalid icon, with reason as the title and details joined one per line below it.
     * An empty reason hides the title. When details is null, the description's text and visibility
     * stay as they were.
     */
    private void setFieldAsInvalid(@NonNull final String reason, final List<String> details) {
        hideFieldValidState();

        invalidReasonTitle.setText(reason);
        invalidReasonTitle.setVisibility(reason.isEmpty() ? View.GONE : View.VISIBLE);
        if (details != null) {
            invalidReasonDescription.setText(TextUtils.join("\n", details));
            invalidReasonDescription.setVisibility(View.VISIBLE);
        }
        invalidIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Blanks both reason texts before hiding them, then shows the valid icon.
     */
    private void setFieldAsValid() {
        invalidReasonTitle.setText("");
        invalidReasonDescription.setText("");

        hideFieldInvalidState();
        showFieldValidState();
    }

    private void showFieldValidState() {
        validIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Paints the password field after a strength result. The confirmation underline is updated
     * first. The main underline then goes green with the valid marker when strong, red when weak
     * and non-empty, and the step's secondary colour when empty.
     */
    private void updatePasswordFieldColor(final boolean passwordStrongEnough) {
        final String text = textEntry.getText().toString();
        updateSecondaryPasswordFieldUnderlineColor();
        if (passwordStrongEnough) {
            textEntry.setUnderlineColor(Color.GREEN);
            setFieldAsValid();
        } else {
            if (!org.researchstack.backbone.utils.TextUtils.isEmpty(text)) {
                textEntry.setUnderlineColor(Color.RED);
            } else {
                textEntry.setUnderlineColor(step.getColorSecondary());
            }
        }
    }

    /**
     * Sets the confirmation underline: secondary colour when both fields are empty, green when
     * they are equal, red when they differ and the confirmation has text, and secondary colour
     * while it is still empty. For example, "abc" vs "" stays neutral, and "abc" vs "ab" turns
     * red.
     */
    private void updateSecondaryPasswordFieldUnderlineColor() {
        final String text1 = textEntry.getText().toString();
        final String text2 = textEntryVerify.getText().toString();

        if (org.researchstack.backbone.utils.TextUtils.isEmpty(text1) && org.researchstack.backbone.utils.TextUtils.isEmpty(text2)) {
            textEntryVerify.setUnderlineColor(step.getColorSecondary());
        } else if (text1.equals(text2)) {
            textEntryVerify.setUnderlineColor(Color.GREEN);
        } else {
            if (!org.researchstack.backbone.utils.TextUtils.isEmpty(text2)) {
                textEntryVerify.setUnderlineColor(Color.RED);
            } else {
                textEntryVerify.setUnderlineColor(step.getColorSecondary());
            }
        }
    }

    /**
     * Gives live regex feedback for a field: green with the valid marker on a match, otherwise red
     * with the step's invalid message as the title. A null message becomes "", which hides the
     * title.
     */
    private void validateRegexField(final MDEditText field) {
        if (isTextValid(field.getText().toString())) {
            field.setUnderlineColor(Color.GREEN);
            setFieldAsValid();
        } else {
            field.setUnderlineColor(Color.RED);
            final String invalidMessage = step.getInvalidMessage();
            setFieldAsInvalid(invalidMessage != null ? invalidMessage : "", null);
        }
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        if (step.isHidden()) {
            return BodyAnswer.VALID;
        }
        // Clears the colours of any earlier failure, so only this evaluation's outcome shows.
        badAnswer(false);
        if (!org.researchstack.backbone.utils.TextUtils.isEmpty(textEntry.getText().toString())) {
            // Validate if the value of the text matches the validation regex if provided
            if (isTextValid(textEntry.getText().toString())) {
                if (step.getAccountMapping() != null && step.getAccountMapping().equals("mobile")) {
                    if (AxonUtils.validateMobile(textEntry.getText().toString())) {
                        // modify value of the mobile input to match the mobile format
                        textEntry.setText(AxonUtils.mobileToE164(textEntry.getText().toString()));
                        return BodyAnswer.VALID;
                    } else {
                        if (viewType == 1) {
                            badAnswer(true);
                            return new BodyAnswer(false, R.string.md_text_step_invalid_mobile);
                        } else {
                            return BodyAnswer.INVALID;
                        }
                    }
                } else if (step.getAccountMapping() != null && step.getAccountMapping().equals("password")) {
                    int message;
                    boolean isValid = false;
                    // Counts only when the last passing strength check was for the text now in the
                    // field; until the next check returns, an edited password reads as weak.
                    if (passwordStrong && textEntry.getText().toString().equals(passwordStrongText)) {
                        // The match is checked only after strength, so a weak password gets the
                        // weak message even when the two fields differ.
                        if (textEntry.getText().toString().equals(textEntryVerify.getText().toString())) {
                            isValid = true;
                            message = -1;
                        } else {
                            // entered passwords must match
                            message = R.string.md_step_body_text_no_match;
                        }
                    } else {
                        // the user must choose a strong password for his account
                        message = R.string.md_step_body_text_weak_password;
                    }
                    // With a viewType other than 1, the specific message is dropped and plain
                    // INVALID is returned.
                    if (isValid) {
                        return BodyAnswer.VALID;
                    } else if (viewType == 1) {
                        badAnswer(true);
                        return new BodyAnswer(false, message);
                    } else {
                        return BodyAnswer.INVALID;
                    }
                } else {
                    return BodyAnswer.VALID;
                }
            } else {
                // A custom invalid message is returned in both view types. Only viewType 1 also
                // colours the fields and falls back to the generic not-valid text.
                final String invalidStepMessage = step.getInvalidMessage();
                if (viewType == 1) {
                    badAnswer(true);
                    if (invalidStepMessage != null && !invalidStepMessage.isEmpty()) {
                        return new BodyAnswer(false, invalidStepMessage);
                    } else {
                        return new BodyAnswer(false, R.string.md_step_body_text_not_valid);
                    }
                } else {
                    if (invalidStepMessage != null && !invalidStepMessage.isEmpty()) {
                        return new BodyAnswer(false, invalidStepMessage);
                    } else {
                        return BodyAnswer.INVALID;
                    }
                }
            }
        } else {
            // Empty text on an optional step passes here, and getStepResult then stores it as
            // null.
            if (step.isOptional()) {
                return BodyAnswer.VALID;
            } else {
                if (viewType == 1) {
                    badAnswer(true);
                    return new BodyAnswer(false, R.string.md_hint_step_body_text_empty_field);
                } else {
                    return BodyAnswer.INVALID;
                }
            }
        }
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {

        View contentView = inflater.inflate(R.layout.md_body_text_step, parent, false);

        this.parent = parent;
        // Context is kept for the hint lookups and the toast below. Parent is kept for the window
        // token used to hide the keyboard in getStepResult.
        this.context = parent.getContext();
        this.viewType = viewType;

        inputMethodManager = (InputMethodManager)
                parent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        textEntry = contentView.findViewById(R.id.step_edittext);
        textEntryVerify = contentView.findViewById(R.id.step_edittext_verify);
        invalidIcon = contentView.findViewById(R.id.invalid_icon);
        validIcon = contentView.findViewById(R.id.valid_icon);
        invalidReasonTitle = contentView.findViewById(R.id.invalid_reason_title);
        invalidReasonDescription = contentView.findViewById(R.id.invalid_reason_description);

        ProgressBar progressBar = contentView.findViewById(R.id.md_loader);
        progressBar.getIndeterminateDrawable().setColorFilter(step.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        textEntry.styleView(step.getColorSecondary());
        textEntry.setUnderlineColor(step.getColorSecondary());

        textEntryVerify.styleView(step.getColorSecondary());

        if (step.getPlaceholder() != null) {
            textEntry.setHint(step.getPlaceholder());
        }

        question = contentView.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        // Sets the hint again, falling back to a localized default when there is no placeholder; a
        // secure step overwrites it further down.
        if (step.getPlaceholder() != null) {
            textEntry.setHint(step.getPlaceholder());
        } else {
            textEntry.setHint(LocaleUtils.getLocalizedString(
                    context, R.string.md_hint_step_body_text));
        }
        // setFilters replaces the field's filter array, so this length filter becomes its only
        // filter. A limit of zero or less adds no filter.
        if (step.getMaxTextLength() > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(step.getMaxTextLength());
            textEntry.setFilters(FilterArray);
        }

        // Picks the base keyboard class: a phone pad for the "mobile" mapping, plain text
        // otherwise. The secure and multi-line flags are OR-ed in later.
        int inputType;
        if (step.getAccountMapping() != null && step.getAccountMapping().equals("mobile")) {
            inputType = InputType.TYPE_CLASS_PHONE;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT;
        }
        textEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reports emptiness on every edit. s is the whole field text, so deleting the last
                // character posts true.
                StepBody.isStepEmpty.postValue(s.length() == 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (step.getValidationRegex() != null) {
            textEntry.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Skipped for empty text, so clearing the field doesn't flag it red; the focus
                    // listener below checks empty text too.
                    if (s.length() > 0) {
                        validateRegexField(textEntry);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // A view keeps one focus listener, so for a secure "password" step the listener set
            // further down replaces this one.
            textEntry.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    validateRegexField(textEntry);
                }
            });

        }
        if (step.isSecure()) {
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            textEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
            textEntry.setHint(LocaleUtils.getLocalizedString(
                    context, R.string.md_hint_step_body_text_secure));
            if (step.getAccountMapping() != null && step.getAccountMapping().equals("password")) {
                // A Handler built without a looper argument binds to the calling thread's looper,
                // so the delayed check runs on that thread.
                Handler delayHandler = new Handler();
                // Each run builds a new PasswordStrengthHandler, which records the field text at
                // that moment. No request is made when the shared instance is null.
                passwordStrengthValidator = () -> {
                    final MDAxonInternal axonInternal = (MDAxonInternal) Axon.sharedInstance();
                    if (axonInternal != null) {
                        axonInternal.validatePasswordStrength(textEntry.getText().toString(), new PasswordStrengthHandler());
                    }
                };
                textEntry.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // delay the strength validation so that it doesn't run on every keystroke
                        delayHandler.removeCallbacks(passwordStrengthValidator);

                        // Mirrors the confirmation underline while typing: green when the texts
                        // are equal, red when they differ and the confirmation has text, otherwise
                        // left unchanged.
                        final String text1 = textEntry.getText().toString();
                        final String text2 = textEntryVerify.getText().toString();
                        if (s.length() > 0) {
                            if (text1.equals(text2)) {
                                textEntryVerify.setUnderlineColor(Color.GREEN);
                            } else {
                                if (!org.researchstack.backbone.utils.TextUtils.isEmpty(text2)) {
                                    textEntryVerify.setUnderlineColor(Color.RED);
                                }
                            }
                            // Reschedules the check so it runs 250 ms after the last edit. Typing
                            // "a", "ab", "abc" in quick succession sends one request, for "abc".
                            // Clearing the field cancels any pending check and schedules none.
                            delayHandler.postDelayed(passwordStrengthValidator, PASSWORD_STRENGTH_VALIDATION_DELAY);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Leaving the field forces a fresh check after the delay, even for empty text, and
                // replaces any pending one.
                textEntry.setOnFocusChangeListener((view, hasFocus) -> {
                    if (!hasFocus) {
                        delayHandler.removeCallbacks(passwordStrengthValidator);
                        delayHandler.postDelayed(passwordStrengthValidator, PASSWORD_STRENGTH_VALIDATION_DELAY);
                    }
                });
            }
        }

        // Multi-line allows up to 8 visible lines; otherwise the field is single line. The flag
        // joins inputType, which setInputType applies just below.
        if (step.getAllowMultipleLines()) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            textEntry.setMaxLines(8);
        } else {
            textEntry.setSingleLine();
            textEntry.setMaxLines(1);
        }
        textEntry.setInputType(inputType);

        // The confirmation field is set up only for the "password" mapping, and it reuses the main
        // field's length limit and input type.
        if (step.getAccountMapping() != null && step.getAccountMapping().equals("password")) {
            // setup some extra components on the edit field which is used to confirm the entry in the primary edit field
            if (step.getPlaceholder() != null) {
                // The placeholder is appended to a localized prefix.
                textEntryVerify.setHint(LocaleUtils.getLocalizedString(
                        context, R.string.md_hint_step_body_text_secure_confirm_prefix) + step.getPlaceholder());
            } else {
                textEntryVerify.setHint(LocaleUtils.getLocalizedString(
                        context, R.string.md_hint_step_body_text_secure_confirm));
            }
            if (step.getMaxTextLength() > 0) {
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(step.getMaxTextLength());
                textEntryVerify.setFilters(FilterArray);
            }
            if (step.isSecure()) {
                textEntryVerify.setTransformationMethod(PasswordTransformationMethod.getInstance());
                textEntryVerify.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        updateSecondaryPasswordFieldUnderlineColor();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // When the confirmation field loses focus, a short toast warns if the two texts
                // differ. getBodyAnswerState is what enforces the match.
                textEntryVerify.setOnFocusChangeListener((view, hasFocus) -> {
                    if (!hasFocus) {
                        if (!textEntryVerify.getText().toString().equals(textEntry.getText().toString())) {
                            String localizedString = LocaleUtils.getLocalizedString(
                                    context, R.string.md_step_body_text_no_match);
                            Toast.makeText(view.getContext(), localizedString, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            if (step.getAllowMultipleLines()) {
                textEntryVerify.setMaxLines(8);
            } else {
                textEntryVerify.setSingleLine();
                textEntryVerify.setMaxLines(1);
            }
            textEntryVerify.setInputType(inputType);

            contentView.findViewById(R.id.step_edittext_verify_container).setVisibility(View.VISIBLE);
        }


        // A previous answer is restored into both fields only for non-secure steps, so a secure
        // entry always starts blank.
        String previousResult = result.getResult();
        if (!org.researchstack.backbone.utils.TextUtils.isEmpty(previousResult)) {
            if (!step.isSecure()) {
                textEntry.setText(previousResult);
                textEntryVerify.setText(previousResult);
            }
        }

        // Layout params
        Resources r = parent.getResources();
        // Left and right margins come from dimension resources and are set on the inflated view
        // through LinearLayout params.
        int leftMargin = r.getDimensionPixelSize(R.dimen.md_step_margin_left);
        int rightMargin = r.getDimensionPixelSize(R.dimen.md_step_margin_right);
        LinearLayout.LayoutParams withMargins = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        withMargins.leftMargin = leftMargin;
        withMargins.rightMargin = rightMargin;
        contentView.setLayoutParams(withMargins);

        return contentView;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        if (step.isHidden()) {
            result.setResult(step.getHiddenDefaultValue());
        } else {
            if (skipped) {
                result.setResult(null);
            } else {
                String newAnswer = textEntry.getText().toString();
                if (step.isOptional() && newAnswer.isEmpty()) {
                    newAnswer = null;
                }
                result.setResult(newAnswer);
            }
            // Hides the soft keyboard through the parent's window token; hidden steps skip this.
            inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
        }
        return result;
    }

    /**
     * Receives the outcome of one strength request. The flag is written at once on the calling
     * thread, while view changes are posted to the main looper, where Android views must be
     * touched.
     */
    public class PasswordStrengthHandler implements PasswordStrengthCallback {

        public Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Captured when the handler is created, just before the request, so a pass is tied to the
         * exact text that was checked even if the user keeps typing.
         */
        private final String checkedText = textEntry.getText().toString();

        @Override
        public void isNotValid(@NonNull final String reason, @NonNull final List<String> details) {
            passwordStrong = false;
            handler.post(() -> {
                setFieldAsInvalid(reason, details);
                updatePasswordFieldColor(false);
            });
        }

        @Override
        public void isValid() {
            // The text is stored before the flag is set. getBodyAnswerState accepts the pass only
            // while the field still holds that text, so a late pass for other text is not counted.
            passwordStrongText = checkedText;
            passwordStrong = true;
            handler.post(() -> {
                setFieldAsValid();
                updatePasswordFieldColor(true);
            });
        }

        @Override
        public void onFault(@NonNull Fault fault) {
            // A failed request counts as weak and hides both markers instead of showing a reason.
            passwordStrong = false;
            handler.post(() -> {
                clearFieldValidations();
                updatePasswordFieldColor(false);
            });
        }
    }
}
