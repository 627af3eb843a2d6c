/*
 * Shows a single-selection text choice step as a list driven by TextChoiceSingleAdapter, where a
 * tap selects one choice. getBodyView builds the list, re-selects the choice matching a stored
 * answer, and marks the step as answered on any tap. The adapter holds the selection:
 * getBodyAnswerState checks its selected value and getStepResult copies that value into result.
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
import com.lorvirix.axon.model.researchstack.adapter.TextChoiceSingleAdapter;
import com.lorvirix.axon.utils.ItemClickHelper;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.TextUtils;

/*
 * Step body for the Single selection question response type
 *
 * Define the body of the Survey Step
 *
 */
public class RSTextChoiceSingleBody implements StepBody {

    public RSTextChoiceStep step;
    public StepResult<String> result;

    public TextChoiceSingleAdapter singleAdapter;
    public Context context;

    public TextView question;

    public int viewType;

    /**
     * The cast requires an RSTextChoiceStep; a null result is replaced by an empty one for this
     * step.
     */
    public RSTextChoiceSingleBody(Step step, StepResult result) {
        this.step = (RSTextChoiceStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        //the step starts without an answer
        isStepEmpty.postValue(true);
    }

    /**
     * Valid when the step is optional or the adapter reports a non-empty selected value; before
     * getBodyView there is no adapter, so only optional steps pass.
     */
    private boolean isFieldConsideredValid() {
        boolean nonEmptyAnswer = singleAdapter != null &&
                !TextUtils.isEmpty(singleAdapter.getSelectedValueAsResult());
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

        singleAdapter = new TextChoiceSingleAdapter(context,
                step.getChoices(),
                step.getPrimaryColor(),
                step.getPrincipalTextColor(),
                step.getSecondaryTextColor()
        );
        recyclerView.setAdapter(singleAdapter);

        // Any tap counts as an answer, so the flag is cleared before the selection moves.
        ItemClickHelper.addTo(recyclerView).setOnItemClickListener((r, position, v) -> {
            isStepEmpty.postValue(false);
            singleAdapter.selectItem(position);
        });

        //picks initial result and setup view
        if (result.getResults().size() > 0) {
            // Any stored result marks the step answered, even when no choice matches the "answer"
            // entry.
            isStepEmpty.postValue(false);
            List<MDChoice<String>> choices = step.getChoices();
            for (MDChoice<String> choice : choices) {
                // Only the first choice whose value equals the stored answer is selected.
                if (choice.getValue().equals(result.getResults().get("answer"))) {
                    int position = choices.indexOf(choice);
                    singleAdapter.selectItem(position);
                    break;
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
            // The answer is read from the adapter's current selection on every call.
            result.setResult(singleAdapter.getSelectedValueAsResult());
        }
        return result;
    }
}
