/*
 * Shows a step screen with a text field over a list of choices from the step's completion list,
 * and stores the typed or tapped answer as the string result. initialize must run first because it
 * casts the step, creates or reuses the result and wires every view and button. setCallbacks must
 * also be called before any button press, back press or state save. Typing refilters searchResults
 * and turns the next button on or off. Tapping a row fills the field and sets updatedViaTouch, so
 * the text listener skips refiltering. Every submit path goes through getResults, which checks the
 * text, stores it and then runs the action it was given.
 */
package com.lorvirix.axon.model.researchstack.steps.autocomplete;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.callbacks.Callable;
import com.lorvirix.axon.model.researchstack.adapter.AutocompleteAdapter;
import com.lorvirix.axon.model.researchstack.view.MDEditText;

import java.util.ArrayList;
import java.util.List;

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
 * ResearchKit autocomplete layout custom implementation.
 */

public class RSAutocompleteLayout extends RelativeLayout implements StepLayout {

    /**
     * Set by initialize; most methods read it without a null check, so they need initialize to
     * have run.
     */
    public RSAutocompleteStep step;

    public StepResult<String> result;

    /**
     * Current filter output. It starts as every choice, and in restricted mode getResults accepts
     * only an exact entry of this list.
     */
    @NonNull
    public List<String> searchResults = new ArrayList<>();

    public List<String> autocompleteChoices;

    public MDEditText textEntry;

    public AutocompleteAdapter autocompleteAdapter;

    public SubmitBar submitBar;

    public StepCallbacks callbacks;

    public InputMethodManager inputMethodManager;

    /**
     * Set just before the field's text is changed from code, so that the next onTextChanged keeps
     * the current list instead of refiltering; the listener clears it again.
     */
    public boolean updatedViaTouch;

    /**
     * Together with removeFromBackStack, stops onSaveInstanceState from saving the step.
     */
    public boolean isCancelEdit = false;

    /**
     * Chooses what the skip button does; isEditView sets it.
     */
    public boolean isEditViewVisible = false;

    public boolean removeFromBackStack = false;

    public Context context;

    public RSAutocompleteLayout(Context context) {
        super(context);

        this.context = context;
        inflateViews();
    }

    public RSAutocompleteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflateViews();
    }

    public RSAutocompleteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        inflateViews();
    }

    /**
     * Attaches the inflated layout to this view, so the findViewById calls in initializeStep can
     * find its children.
     */
    private void inflateViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.md_layout_autocomplete_step, this, true);
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // Throws ClassCastException for any step that is not an RSAutocompleteStep.
        this.step = (RSAutocompleteStep) step;
        // With no earlier result, starts an empty one for this step.
        this.result = result == null ? new StepResult<>(step) : result;

        initializeStep();
    }

    private void initializeStep() {
        inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // A step without a completion list has no choices.
        autocompleteChoices = step.getCompletionList() != null ? step.getCompletionList() : new ArrayList<>();
        searchResults.clear();
        searchResults.addAll(autocompleteChoices);

        submitBar = (SubmitBar) findViewById(R.id.submit_bar);

        TextView title = (TextView) findViewById(R.id.title);
        if (step.getText() != null && !step.getText().isEmpty()) {
            title.setVisibility(View.VISIBLE);
            title.setText(step.getText());
            title.setTextColor(step.getPrincipalTextColor());
        } else {
            title.setVisibility(View.GONE);
        }

        TextView question = (TextView) findViewById(R.id.question);
        if (step.getQuestion() != null && !step.getQuestion().isEmpty()) {
            question.setVisibility(View.VISIBLE);
            question.setText(step.getQuestion());
            question.setTextColor(step.getPrincipalTextColor());
        } else {
            question.setVisibility(View.GONE);
        }

        TextView description = (TextView) findViewById(R.id.description);
        if (step.getDescription() != null && !step.getDescription().isEmpty()) {
            description.setVisibility(View.VISIBLE);
            description.setText(Html.fromHtml(step.getDescription()));
            description.setTextColor(step.getSecondaryTextColor());
            // Links in the description open a web document screen, with the path built from the
            // link URL.
            description.setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(String url) {
                    String path = ResourcePathManager.getInstance()
                            .generateAbsolutePath(0, url);
                    Intent intent = ViewWebDocumentActivity
                            .newIntentForContent(getContext(), step.getTitle(), path);
                    getContext().startActivity(intent);
                }
            });
        } else {
            description.setVisibility(View.GONE);
        }

        textEntry = (MDEditText) findViewById(R.id.step_edittext);
        textEntry.styleView(step.getColorSecondary());
        textEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //disable submit if text is empty
                if (s.length() > 0) {
                    // The enable or disable runs before the touch check, so a tapped choice also
                    // turns next on.
                    submitBar.setPositiveActionEnabled(step.getColorSecondary());
                } else {
                    submitBar.setPositiveActionDisabled();
                }

                if (updatedViaTouch) {
                    updatedViaTouch = false;
                    return;
                }

                searchResults.clear();
                if (autocompleteChoices == null) {
                    updatedViaTouch = false;
                    return;
                }

                for (String choice : autocompleteChoices) {
                    // Matching is case-sensitive. For choices "apple" and "grape" and input "ap",
                    // match-anywhere keeps both, but prefix matching keeps only "apple".
                    if (step.isMatchAnywhere()) {
                        if (choice.contains(s)) {
                            searchResults.add(choice);
                        }
                    } else {
                        if (choice.startsWith(s.toString())) {
                            searchResults.add(choice);
                        }
                    }
                }

                // Hands the adapter the shared searchResults list, which is cleared and refilled
                // in place on each keystroke.
                autocompleteAdapter.updateList(searchResults);
                updatedViaTouch = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.completion_text_list);
        autocompleteAdapter = new AutocompleteAdapter(context, autocompleteChoices,
                step.getPrincipalTextColor(),
                (v, position) -> {
                    // The flag must be set before setText, because setText runs onTextChanged at
                    // once and that call reads it.
                    updatedViaTouch = true;
                    textEntry.setText(((TextView) v).getText());
                    textEntry.getParent().requestChildFocus(textEntry, textEntry);
                });
        recyclerView.setAdapter(autocompleteAdapter);

        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(context, R.string.rsb_next));
        // Next stays off until the field has text, unless a saved answer is restored below.
        submitBar.setPositiveActionDisabled();
        submitBar.setEditSaveColor(step.getPrimaryColor());
        submitBar.setEditCancelColor(step.getPrimaryColor());

        // Restores a saved answer without refiltering: the list shows all choices again and next
        // is turned on. searchResults still holds every choice here, so a restored value that is
        // in the list passes the restricted check.
        if (result.getResults().size() > 0) {
            updatedViaTouch = true;
            textEntry.setText(result.getResult());
            autocompleteAdapter.updateList(autocompleteChoices);
            submitBar.setPositiveActionEnabled(step.getColorSecondary());
        }

        if (step.isOptional()) {
            submitBar.getNegativeActionView().setVisibility(View.VISIBLE);
            submitBar.setNegativeTitleColor(step.getPrimaryColor());
        } else {
            submitBar.getNegativeActionView().setVisibility(View.GONE);
        }

        // The skip button hides the keyboard first. In edit view it clones the result before
        // clearing it, so onSkipStep gets both the old answer and the cleared one. If cloning
        // fails, only the stack trace is printed and no callback runs. Outside edit view it saves
        // an empty result and moves on.
        submitBar.setNegativeAction(v -> {
            inputMethodManager.hideSoftInputFromWindow(getLayout().getRootView().getWindowToken(), 0);
            if (isEditViewVisible) {
                try {
                    StepResult<String> skipResult = (StepResult<String>) result.clone();
                    result.setResult(null);
                    callbacks.onSkipStep(step, skipResult, result);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            } else {
                result.setResult(null);
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
            }
        });

        // Next validates through getResults; onSaveStep and clearActions run only if the text is
        // accepted.
        submitBar.setPositiveAction(v -> getResults(() -> {
            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
            submitBar.clearActions();
        }));

        // Cancel calls onEditCancelStep even when validation fails. When the text is valid,
        // getResults also writes it into the result first.
        submitBar.setEditCancelAction(v -> {
            getResults(() -> {
            });

            callbacks.onEditCancelStep();
        });

        // Edit save validates the same way as next, then saves with action code 3.
        submitBar.setEditSaveAction(v -> getResults(() -> {
            callbacks.onSaveStep(3, step, result);
            submitBar.clearActions();
        }));
    }

    /**
     * Rejects the input with a toast and returns without running callable when the field is empty
     * or, in restricted mode, when the text is not exactly one of the filtered results. For
     * example, with choices "Apple" and typed "App", searchResults holds "Apple" but not "App", so
     * the input is refused.
     */
    private void getResults(Callable callable) {
        Editable content = textEntry.getText();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getContext(), LocaleUtils.getLocalizedString(context, R.string.md_autocomplete_step_empty), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (step.isRestricted()) {
            if (searchResults.isEmpty() || !searchResults.contains(content.toString())) {
                Toast.makeText(getContext(), LocaleUtils.getLocalizedString(context, R.string.md_autocomplete_step_restricted), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }

        // Only accepted input gets this far: hide the keyboard, store the text, then run the
        // action.
        inputMethodManager.hideSoftInputFromWindow(getLayout().getRootView().getWindowToken(), 0);
        result.setResult(content.toString());
        callable.call();
    }

    /**
     * Back saves with ACTION_PREV, passing null when nothing was answered. It returns false so
     * that the host still handles the back event.
     */
    @Override
    public boolean isBackEventConsumed() {
        if (result.getResults().size() <= 0) {
            callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        } else {
            callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, result);
        }

        return false;
    }

    @Override
    public StepResult getStepResult() {
        return result;
    }

    @Nullable
    @Override
    public Parcelable onSaveInstanceState() {
        // When an edit is being cancelled or the step is being removed from the back stack, the
        // current result is not saved.
        if (!isCancelEdit && !removeFromBackStack) {
            callbacks.onSaveStep(StepCallbacks.ACTION_NONE, step, result);
        }
        return super.onSaveInstanceState();
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void setCancelEditMode(boolean value) {
        this.isCancelEdit = value;
    }

    @Override
    public void setRemoveFromBackStack(boolean value) {
        this.removeFromBackStack = value;
    }

    @Override
    public void isEditView(boolean value) {
        // Calls submitBar, so initialize must have run before this.
        isEditViewVisible = value;
        submitBar.updateView(isEditViewVisible);
    }
}
