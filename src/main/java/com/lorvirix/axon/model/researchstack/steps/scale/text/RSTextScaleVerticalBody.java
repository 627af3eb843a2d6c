/*
 * Builds the view for a text scale step laid out as a vertical seek bar, with a clickable text
 * label for each choice. Seek bar progress runs against list order: progress p stands for
 * choices.get(totalChoicesForSeekBar - p), so the first choice sits at the highest progress.
 * getBodyView sets up the bar, creates the listener once, and restores a stored answer or the
 * default index. It also registers a one-shot layout callback that later adds the labels and adds
 * margins to the bar's container. Changes store the choice's value in the result and post false to
 * the shared isStepEmpty flag, with no selected-text view to update.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.axon.model.researchstack.view.VerticalSeekBarContainer;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.TextUtils;

public class RSTextScaleVerticalBody implements StepBody {

    public RSTextScaleStep step;
    public StepResult<String> result;
    public List<MDChoice<String>> choices;
    public Context context;
    public SeekBar seekBar;
    public VerticalSeekBarContainer verticalSeekBarContainer;
    public LinearLayout tickMarkLabelsRelativeLayout;
    public int totalChoicesForSeekBar;
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    public RSTextScaleVerticalBody(Step step, StepResult result) {
        this.step = (RSTextScaleStep) step;
        this.result = result == null ? new StepResult<>(step) : result;
        this.choices = this.step.getChoices();
        StepBody.isStepEmpty.postValue(true);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.md_body_text_scale_step_vertical, parent, false);
        // context is set first because the layout callback's addTickMarkTextLabels creates
        // TextViews with it and reads the display density from it.
        this.context = parent.getContext();
        verticalSeekBarContainer = (VerticalSeekBarContainer) view.findViewById(R.id.seekbar_wrapper);

        tickMarkLabelsRelativeLayout =  view.findViewById(R.id.tick_mark_labels_rl);
        // add the tick labels once layout is complete
        tickMarkLabelsRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout()
                    {
                        // The listener is removed first so the labels are added only once, not on
                        // every later layout pass.
                        tickMarkLabelsRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        addTickMarkTextLabels();
                    }
                });

        TextView question = view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        // With five choices the max is 4: progress 4 is choices.get(0) and progress 0 is
        // choices.get(4).
        totalChoicesForSeekBar = choices.size()-1;
        seekBar = view.findViewById(R.id.text_scale_seekbar);
        seekBar.getProgressDrawable().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
        seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
        seekBar.setMax(totalChoicesForSeekBar);

        if (seekBarChangeListener == null) {
            seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    result.setResult(choices.get(totalChoicesForSeekBar - i).getValue());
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
                    // answer exists yet, progress 0 is applied, which stores the last choice's
                    // value.
                    if (TextUtils.isEmpty(result.getResult()) &&
                            choices != null && choices.size() > 0) {
                        onProgressChanged(seekBar, 0, true);
                    }
                }
            };
        }

        // With no stored results, a default list index inside [0, choices.size()) is selected and
        // its value saved. Any other index hides the thumb.
        if (result.getResults().isEmpty()) {
            if (step.getDefaultIndex()<0 || step.getDefaultIndex()>=choices.size()){
                setSeekBarSelectionAlphaTo(seekBar, 0);
            }else {
                updateSeekBarTo(step.getDefaultIndex());
                MDChoice<String> choice = choices.get(step.getDefaultIndex());
                result.setResult(String.valueOf(choice.getValue()));
                StepBody.isStepEmpty.postValue(false);
            }
        }
        else if (result.getResult() != null) {
            // The first choice whose value equals the stored answer is shown. updateSeekBarTo
            // takes this list index and inverts it.
            for (int i = 0; i < choices.size(); i++) {
                MDChoice<String> choice = choices.get(i);
                if (choice.getValue().equals(result.getResults().get("answer"))) {
                    updateSeekBarTo(i);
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

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        Resources res = parent.getResources();
        ViewGroup.MarginLayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_left);
        p.rightMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_right);
        view.setLayoutParams(p);

        return view;
    }

    private void addTickMarkTextLabels() {
        int numberOfTicks = choices.size();
        // With 5 choices on a display of density 2.0 this gives 44 pixels, applied both above and
        // below the container.
        int tickMarkLabelVerticalMargin = getMarginInPixelsForChoicesCount(numberOfTicks);
        // make seek bar height smaller to allow room for the first and last tick text
        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) verticalSeekBarContainer.getLayoutParams();
        containerParams.setMargins(0, tickMarkLabelVerticalMargin, 0, tickMarkLabelVerticalMargin);
        verticalSeekBarContainer.setLayoutParams(containerParams);

        for (int i = 0; i < choices.size(); i++) {
            TextView tickMarkTextView = new TextView(context);
            // Every label gets weight 1, so the container's space is shared equally among the
            // labels.
            LinearLayout.LayoutParams tickMarkTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tickMarkTextView.setText(choices.get(i).getText());
            tickMarkTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tickMarkTextView.setLayoutParams(tickMarkTextViewLayoutParams);
            // The tag holds this label's progress. With five choices the label for choices.get(1)
            // carries 3, and the listener maps 4 - 3 back to index 1.
            tickMarkTextView.setTag(totalChoicesForSeekBar - i);
            tickMarkTextView.setOnClickListener(v -> {
                int progress = (int) v.getTag();
                // Calling onStartTrackingTouch first reveals a hidden thumb, just as a touch on
                // the bar would.
                seekBarChangeListener.onStartTrackingTouch(seekBar);
                // setProgress with the current value fires no callback, so the listener is called
                // directly to store the answer. For any other value, setProgress triggers the
                // listener itself.
                if (seekBar.getProgress() == progress) {
                    seekBarChangeListener.onProgressChanged(seekBar, progress, true);
                } else {
                    seekBar.setProgress(progress);
                }
            });
            tickMarkLabelsRelativeLayout.addView(tickMarkTextView);
        }
    }

    /**
     * Returns a margin in dp for 2 to 10 choices, converted with the display density and truncated
     * to whole pixels; fewer choices get larger margins and any other count gets 0. For example, 4
     * choices at density 2.75 give 30 * 2.75 = 82.5, which becomes 82.
     */
    private int getMarginInPixelsForChoicesCount(int choicesCount) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        switch (choicesCount) {
            case 10:
                return (int)(2 * density);
            case 9:
                return (int)(4 * density);
            case 8:
                return (int)(8 * density);
            case 7:
                return (int)(10 * density);
            case 6:
                return (int)(14 * density);
            case 5:
                return (int)(22 * density);
            case 4:
                return (int)(30 * density);
            case 3:
                return (int)(44 * density);
            case 2:
                return (int)(74 * density);
            default: return 0;
        }
    }

    private void setSeekBarSelectionAlphaTo(SeekBar seekBar, int newAlpha) {
        seekBar.getThumb().mutate().setAlpha(newAlpha);
    }

    // progress is inverted on the vertical bar; the listener is not notified
    private void updateSeekBarTo(int index) {
        seekBar.post(() -> {
            seekBar.setOnSeekBarChangeListener(null);
            // List index 0 becomes progress totalChoicesForSeekBar, and with four choices index 1
            // becomes 2. The posted update runs after the listener is attached, which is why the
            // listener is detached around setProgress here.
            seekBar.setProgress(totalChoicesForSeekBar - index);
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
        // Any stored non-null answer is valid. The optional flag and the view type are not
        // consulted here.
        if (result != null && result.getResult() != null) {
            return BodyAnswer.VALID;
        }
        return BodyAnswer.INVALID;
    }
}
