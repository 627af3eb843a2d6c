/*
 * Shows a multiple-selection text choice step as a list driven by TextChoiceMultipleAdapter, where
 * each tap toggles one choice. getBodyView builds the list and re-selects the values of a stored
 * answer. It also wires taps so the isStepEmpty flag tracks the selection count. The adapter
 * created there holds the answer: getBodyAnswerState checks its selection count, and getStepResult
 * reads its selected values back into result.
 */
package com.lorvirix.axon.model.researchstack.steps.choice.text;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.axon.model.researchstack.adapter.TextChoiceMultipleAdapter;
import com.lorvirix.axon.utils.ItemClickHelper;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

/*
 * Step body for the Multiple selection question response type
 *
 * Define the body of the Survey Step
 *
 */
public class RSTextChoiceMultipleBody implements StepBody {

    public RSTextChoiceStep step;
    public StepResult<String> result;
    public TextChoiceMultipleAdapter multipleAdapter;
    public Context context;

    public TextView question;

    public int viewType;

    /**
     * The cast requires an RSTextChoiceStep; a null result is replaced by an empty one for this
     * step.
     */
    public RSTextChoiceMultipleBody(Step step, StepResult result) {
        this.step = (RSTextChoiceStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        //the step starts without an answer
        isStepEmpty.postValue(true);
    }

    private boolean isFieldConsideredValid() {
        // Before getBodyView creates the adapter there is no selection, so only an optional step
        // is valid.
        boolean nonEmptyAnswer = multipleAdapter != null && multipleAdapter.getSelectedItemCount() > 0;
        return step.isOptional() || nonEmptyAnswer;
    }

    /**
     * Does nothing until getBodyView has set the context, or when there is no question view.
     */
    private void updateTextColorCompat(@Nullable TextView textView, @ColorRes int colorId) {
        if (textView != null && context != null) {
            textView.setTextColor(ContextCompat.getColor(context, colorId));
        }
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // The entry color is restored first so an earlier emphasis color is cleared.
        updateTextColorCompat(question, R.color.md_step_text_entry_color);

        if (isFieldConsideredValid()) {
            return BodyAnswer.VALID;
        } else {
            // Only view type 1 marks the question with the emphasis color and returns a message;
            // other view types get a bare INVALID.
            if (viewType == 1) {
                updateTextColorCompat(question, R.color.emphasis);
                return new BodyAnswer(false, R.string.md_text_choice_step_empty);
            }
        }

        return BodyAnswer.INVALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.md_body_text_choice_step, parent, false);
        context = parent.getContext();

        this.viewType = viewType;

        question = view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        RecyclerView recyclerView = view.findViewById(R.id.text_choice_list);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        multipleAdapter = new TextChoiceMultipleAdapter(context,
                step.getChoices(),
                step.getPrimaryColor(),
                step.getPrincipalTextColor(),
                step.getSecondaryTextColor()
        );
        recyclerView.setAdapter(multipleAdapter);

        // Each tap flips one item; the step is marked empty again when the last selection is
        // removed, e.g. toggling off the only selected choice posts true.
        ItemClickHelper.addTo(recyclerView).setOnItemClickListener((recycler, position, v) -> {
            multipleAdapter.toggleSelection(position);
            if (multipleAdapter.getSelectedItemCount() > 0) {
                isStepEmpty.postValue(false);
            } else {
                isStepEmpty.postValue(true);
            }
        });


        //the stored answer holds the selected values separated by ':'
        if (result.getResults().size() > 0 && result.getResults().get("answer") != null) {
            // The step is marked answered as soon as a stored answer exists, before its values are
            // matched against the choices.
            isStepEmpty.postValue(false);
            String[] answer = result.getResults().get("answer").split(":");
            List<MDChoice<String>> choices = step.getChoices();
            // Each stored value toggles every choice with an equal value; e.g. "a:c" with choices
            // a, b, c selects indices 0 and 2.
            for (String ans : answer) {
                for (MDChoice<String> choice : choices) {
                    if (choice.getValue().equals(ans)) {
                        int index = choices.indexOf(choice);
                        multipleAdapter.toggleSelection(index);
                    }
                }
            }
        }

        Resources res = parent.getResources();
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_right);
        view.setLayoutParams(layoutParams);

        return view;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        if (skipped) {
            // get empty the result
            result.setResult(null);
        } else {
            // The answer is rebuilt from the adapter's current selection on every call.
            result.setResult(multipleAdapter.getSelectedValuesAsResult());
        }
        return result;
    }
}
