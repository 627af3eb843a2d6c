/*
 * Builds the view for a text scale step, where each seek bar position is one choice in list order
 * and the first and last choices' texts label the two ends. getBodyView inflates the layout and
 * creates the change listener once, keeping it in a field. It then sets up the bar from a stored
 * answer, from the step's default index, or with no selection, and only then attaches the
 * listener. Moving the bar stores the chosen choice's value in the step result, shows its text in
 * selectedChoiceView and posts false to the shared isStepEmpty flag.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.text;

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
import com.lorvirix.axon.model.MDChoice;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.TextUtils;

public class RSTextScaleBody implements StepBody {

    public RSTextScaleStep step;
    public StepResult<String> result;
    public List<MDChoice<String>> choices;
    public Context context;
    public TextView question;
    public SeekBar seekBar;
    public int viewType;

    /**
     * Kept as a field because the listener can outlive one getBodyView call, and it must write to
     * the most recently inflated label.
     */
    private TextView selectedChoiceView;

    public int totalChoicesForSeekBar;

    public SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    public RSTextScaleBody(Step step, StepResult result) {
        this.step = (RSTextScaleStep) step;
        this.result = result == null ? new StepResult<>(step) : result;
        // Choices are read once at construction and used in list order, with no reversing.
        this.choices = this.step.getChoices();
        StepBody.isStepEmpty.postValue(true);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.md_body_text_scale_step, parent, false);
        question = (TextView) view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());
        final TextView selectedChoice =(TextView) view.findViewById(R.id.selected_choice_text);
        selectedChoice.setTextColor(step.getPrincipalTextColor());
        selectedChoiceView = selectedChoice;

        TextView min = (TextView) view.findViewById(R.id.text_scale_minimum);
        // An empty choices list makes this get(0) throw, so the step needs at least one choice.
        min.setText(choices.get(0).getText());
        min.setTextColor(step.getSecondaryTextColor());
        TextView max = (TextView) view.findViewById(R.id.text_scale_maximum);
        max.setText(choices.get(choices.size() - 1).getText());
        max.setTextColor(step.getSecondaryTextColor());
        // With four choices the max is 3, and progress i maps straight to choices.get(i).
        totalChoicesForSeekBar = choices.size()-1;
        seekBar = (SeekBar) view.findViewById(R.id.text_scale_seekbar);
        seekBar.getProgressDrawable().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
        seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
        seekBar.setMax(totalChoicesForSeekBar);

        // The listener is built only on the first call, so later getBodyView calls reuse the same
        // listener.
        if (seekBarChangeListener == null) {
            seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    selectedChoiceView.setText(choices.get(i).getText());
                    // The choice's value, not its text, is stored, and the restore branch below
                    // matches stored answers against values.
                    result.setResult(choices.get(i).getValue());
                    StepBody.isStepEmpty.postValue(false);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (seekBar.getThumb().getAlpha() == 0) {
                        setSeekBarSelectionAlphaTo(seekBar, 255);
                        seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A touch that leaves progress unchanged fires no change callback. When no
                    // answer is saved yet, progress 0 is applied explicitly, which stores the
                    // first choice's value.
                    if (TextUtils.isEmpty(result.getResult()) &&
                            choices != null && choices.size() > 0) {
                        onProgressChanged(seekBar, 0, true);
                    }
                }
            };


        }

        // With no stored results, a default index inside [0, choices.size()) selects that choice
        // and saves its value. Any other index, such as -1, hides the thumb.
        if (result.getResults().isEmpty()) {
            if (step.getDefaultIndex()<0 || step.getDefaultIndex()>=choices.size()){
                setSeekBarSelectionAlphaTo(seekBar, 0);
            }else {
                selectedChoice.setText(choices.get(step.getDefaultIndex()).getText());
                updateSeekBarProgressTo(step.getDefaultIndex());
                MDChoice<String> choice = choices.get(step.getDefaultIndex());
                result.setResult(String.valueOf(choice.getValue()));
                StepBody.isStepEmpty.postValue(false);
            }
        }
        else if (result.getResult() != null) {
            // Results with a non-null answer: the first choice whose value equals the stored
            // answer sets the position and label, and the loop stops there.
            for (int i = 0; i < choices.size(); i++) {
                MDChoice<String> choice = choices.get(i);
                if (choice.getValue().equals(result.getResults().get("answer"))) {
                    updateSeekBarProgressTo(i);
                    selectedChoice.setText(choice.getText());
                    StepBody.isStepEmpty.postValue(false);
                    break;
                }
            }
        }
        else {
            // Results exist but the answer is null, as after getStepResult(true), so the thumb is
            // hidden.
            setSeekBarSelectionAlphaTo(seekBar, 0);
        }

        // The listener is attached only after the initial selection is set up, so the default
        // branch saves its result directly.
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        Resources res = parent.getResources();
        ViewGroup.MarginLayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_left);
        p.rightMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_right);
        view.setLayoutParams(p);

        this.context = parent.getContext();

        this.viewType = viewType;

        return view;
    }

    private void setSeekBarSelectionAlphaTo(SeekBar seekBar, int newAlpha) {
        seekBar.getThumb().mutate().setAlpha(newAlpha);
    }

    // sets progress without notifying the listener
    private void updateSeekBarProgressTo(int index) {
        // post defers the change to the bar's message queue, so it runs after the listener has
        // been attached at the end of setup. That is why the listener is detached around
        // setProgress, so restoring does not rewrite the result.
        seekBar.post(() -> {
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setProgress(index);
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        });
    }

    @Override
    public StepResult getStepResult(boolean clearResult) {
        if (clearResult) {
            // Clearing sets the answer to null on the same result object that is then returned.
            this.result.setResult(null);
        }
        return this.result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // Optional steps are always valid; otherwise a stored non-null answer counts. Only
        // viewType 1 colours the question and returns an error message.
        if (isFieldConsideredValid()) {
            updateTextColorCompat(question, R.color.md_step_text_entry_color);
            return BodyAnswer.VALID;
        } else if (this.viewType == 1) {
            updateTextColorCompat(question, R.color.emphasis);
            return new BodyAnswer(false, R.string.md_step_body_text_not_valid);
        }
        return BodyAnswer.INVALID;
    }

    private boolean isFieldConsideredValid() {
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
