/*
 * Builds the view for an integer scale step: a seek bar whose positions map onto the step's
 * choices, labelled with the question, the end values and their descriptions. getBodyView inflates
 * a vertical or horizontal layout. It then restores the thumb from a stored answer or the step's
 * default, or hides the thumb when neither exists, and wires a listener that writes the picked
 * choice's text into the step result. The shared isStepEmpty flag is posted true on construction
 * and false once an answer exists. getBodyAnswerState depends on question, context and viewType,
 * which only getBodyView sets.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.integer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorvirix.axon.R;

import java.util.Collections;
import java.util.List;

import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.TextUtils;

public class RSIntegerScaleBody implements StepBody {
    public RSIntegerScaleStep step;
    public StepResult<String> result;
    public Context context;
    public int totalChoicesForSeekbar;
    public List<Choice<String>> choices;
    public TextView question;
    public int viewType;

    /**
     * A null result is replaced by a new StepResult for this step, so the body always starts with
     * a result object to write into.
     */
    public RSIntegerScaleBody(Step step, StepResult result) {
        this.step = (RSIntegerScaleStep) step;
        this.result = result == null ? new StepResult<>(step) : result;
        StepBody.isStepEmpty.postValue(true);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = null;
        if (step.isVerticalLayout()) {
            view = inflater.inflate(R.layout.md_body_integer_scale_step_vertical, parent, false);
        } else {
            view = inflater.inflate(R.layout.md_body_integer_scale_step, parent, false);
        }
        question = (TextView) view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());
        final TextView selectedChoice =(TextView) view.findViewById(R.id.selected_choice_text);
        selectedChoice.setTextColor(step.getPrincipalTextColor());
        TextView min = (TextView) view.findViewById(R.id.integer_scale_minimum);
        min.setText(String.valueOf(step.getMinimumValue()));
        min.setTextColor(step.getSecondaryTextColor());
        TextView max = (TextView) view.findViewById(R.id.integer_scale_maximum);
        max.setText(String.valueOf(step.getMaximumValue()));
        max.setTextColor(step.getSecondaryTextColor());
        TextView minDesc = view.findViewById(R.id.integer_scale_minimum_desc);
        minDesc.setText(step.getMinimumDescription());
        TextView maxDesc = view.findViewById(R.id.integer_scale_maximum_desc);
        maxDesc.setText(step.getMaximumDescription());
        // choices are reversed, so seek bar progress maps to the index counted from the end
        choices = step.getChoices();
        Collections.reverse(choices);
        // Highest progress value. With five choices it is 4, and progress i reads choices.get(4 -
        // i), so progress 0 reads the last entry of the reversed list, which was the first entry
        // before reversing.
        totalChoicesForSeekbar = choices.size()-1;
        SeekBar seekbar = (SeekBar) view.findViewById(R.id.integer_scale_seekbar);
        // The progress track and the thumb are both tinted with the step's secondary colour.
        seekbar.getProgressDrawable().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
        seekbar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
        // Restoring runs before the listener is attached below, so these setProgress calls do not
        // fire onProgressChanged and do not overwrite the result. The stored answer is matched
        // against each choice's value, and the label shows the stored answer itself.
        if (result.getResults().size()>0 && result.getResults().get("answer")!=null) {
            StepBody.isStepEmpty.postValue(false);
            selectedChoice.setText(result.getResults().get("answer"));
            for (Choice<String> choice : choices) {
                if (choice.getValue().equals(result.getResults().get("answer"))) {
                    seekbar.setProgress(totalChoicesForSeekbar-choices.indexOf(choice));
                }
            }
        }else if (step.getDefaultValue()!=Integer.MIN_VALUE){
            StepBody.isStepEmpty.postValue(false);
            for (Choice<String> choice : choices) {
                if (choice.getValue().equals(step.getDefaultValueString())) {
                    seekbar.setProgress(totalChoicesForSeekbar-choices.indexOf(choice));
                    selectedChoice.setText(choice.getText());
                    result.setResult(choice.getText());
                }
            }
        }else
            seekbar.getThumb().mutate().setAlpha(0);
        // The progress range is 0 to choices.size() - 1, one position per choice.
        seekbar.setMax(totalChoicesForSeekbar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The choice's text, not its value, goes into the result, and the restore branch
                // above shows a stored answer as is.
                selectedChoice.setText(choices.get(totalChoicesForSeekbar-i).getText());
                result.setResult(choices.get(totalChoicesForSeekbar-i).getText());
                StepBody.isStepEmpty.postValue(false);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A hidden thumb (alpha 0) is shown again on the first touch and retinted.
                if (seekBar.getThumb().getAlpha() == 0) {
                    seekBar.getThumb().mutate().setAlpha(255);
                    seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A touch that leaves progress unchanged fires no onProgressChanged. So when no
                // answer is saved yet, position 0 is selected explicitly.
                if (TextUtils.isEmpty(result.getResult()) &&
                        choices != null && choices.size() > 0) {
                    onProgressChanged(seekBar, 0, true);
                }
            }
        });
        // Left and right margins come from dimension resources, so every step body is inset the
        // same way.
        Resources res = parent.getResources();
        ViewGroup.MarginLayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_left);
        p.rightMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_right);
        view.setLayoutParams(p);
        // viewType and context are kept for getBodyAnswerState, which colours the question only
        // when viewType is 1.
        this.viewType = viewType;
        this.context = parent.getContext();
        return view;
    }

    @Override
    public StepResult getStepResult(boolean clearResult) {
        // Clearing sets the answer to null on the same result object that is then returned.
        if (clearResult) {
            this.result.setResult(null);
        }
        return this.result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        if (isFieldConsideredValid()) {
            updateTextColorCompat(question, R.color.md_step_text_entry_color);
            return BodyAnswer.VALID;
        } else if (this.viewType == 1) {
            updateTextColorCompat(question, R.color.emphasis);
            return new BodyAnswer(false, R.string.md_value_picker_step_empty);
        }
        return BodyAnswer.INVALID;
    }

    private boolean isFieldConsideredValid() {
        // Valid when the step is optional or an answer is stored. It is false before any selection
        // and after getStepResult(true).
        boolean resultChanged = result != null && result.getResult() != null;
        return step.isOptional() || resultChanged;
    }

    private void updateTextColorCompat(@Nullable TextView view, @ColorRes int colorId) {
        // question and context stay null until getBodyView has run, and in that case the colour
        // change is skipped.
        if (view != null && context != null) {
            view.setTextColor(ContextCompat.getColor(context, colorId));
        }
    }

}
