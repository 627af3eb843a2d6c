/*
 * Presents a yes/no question as two radio buttons and keeps the choice in one StepResult as the
 * string "true" or "false". getBodyView builds the view, restores any earlier answer and wires
 * clicks that write to that same result. getBodyAnswerState then checks the result and recolors
 * the question, and getStepResult hands it back. For a visible step, getBodyView must run before
 * getBodyAnswerState, because the latter uses the question view that getBodyView sets.
 */
package com.lorvirix.axon.model.researchstack.steps.bool;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.lorvirix.axon.R;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

public class RSBooleanBody implements StepBody
{
	public StepResult<String> result;
	public RSBooleanStep step;

	public TextView question;

	// Only used to track this so we can tell
	// the difference between form view and review view
	public int viewType;

	/**
	 * Any Step that is not an RSBooleanStep throws ClassCastException here. A null result is
	 * replaced by a fresh one, and isStepEmpty starts true until an answer is restored or clicked.
	 */
	public RSBooleanBody(Step step, StepResult result)
	{
		this.step = (RSBooleanStep) step;
		this.result = result != null ? result : new StepResult<>(step);
		isStepEmpty.postValue(true);
	}

	/**
	 * Returns form step if valid or not
	 *
	 * @return true if form data is valid, false otherwise
	 */
	private boolean isFieldConsideredValid()
	{
		// A null or empty answer counts as missing, but an optional step passes anyway, so an
		// unanswered optional step is valid.
		boolean hasAnswer = this.result != null && !TextUtils.isEmpty(this.result.getResult());
		return step.isOptional() || hasAnswer;
	}

	@Override
	public BodyAnswer getBodyAnswerState()
	{
		// Hidden steps return before any view is touched, so they need no view.
		if (step.isHidden())
		{
			return BodyAnswer.VALID;
		}

		// The normal color is restored first, so a failure color set by an earlier check clears
		// once the answer becomes valid.
		question.setTextColor(step.getPrincipalTextColor());

		if (isFieldConsideredValid())
		{
			return BodyAnswer.VALID;
		}

		// Review view
		if (viewType == 1)
		{
			question.setTextColor(step.getActionFailedColor());

			return new BodyAnswer(false, R.string.md_boolean_step_not_valid);
		}

		// Outside review view, an invalid answer gives the bare INVALID state, with no message and
		// no recoloring.
		return BodyAnswer.INVALID;
	}

	@Override
	public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent)
	{
		View rootView = inflater.inflate(R.layout.md_body_boolean_step, parent, false);

		this.viewType = viewType;

		question = rootView.findViewById(R.id.question);
		question.setText(step.getQuestion());
		question.setTextColor(step.getPrincipalTextColor());

		RadioButton yes = (AppCompatRadioButton) rootView.findViewById(R.id.answer_yes);
		yes.setTextColor(step.getPrincipalTextColor());
		yes.setText(LocaleUtils
			.getLocalizedString(inflater.getContext(), R.string.md_yes));

		CompoundButtonCompat.setButtonTintList(yes,
			ColorStateList.valueOf(step.getPrimaryColor()));

		RadioButton no = (AppCompatRadioButton) rootView.findViewById(R.id.answer_no);
		no.setTextColor(step.getPrincipalTextColor());
		no.setText(LocaleUtils
			.getLocalizedString(inflater.getContext(), R.string.md_no));

		CompoundButtonCompat.setButtonTintList(no,
			ColorStateList.valueOf(step.getPrimaryColor()));

		// A stored answer marks the step non-empty. Only "true" or "false" checks a button; any
		// other string leaves both buttons unchecked.
		if (this.result.getResult() != null)
		{
			isStepEmpty.postValue(false);

			switch (this.result.getResult())
			{
				case "true" :
					yes.setChecked(true);
					break;
				case "false" :
					no.setChecked(true);
					break;
				default :
					break;
			}
		}

		// Both listeners overwrite the same result object that getStepResult later returns.
		yes.setOnClickListener(v -> {
			isStepEmpty.postValue(false);
			result.setResult("true");
		});

		no.setOnClickListener(v -> {
			isStepEmpty.postValue(false);
			result.setResult("false");
		});

		Resources res = parent.getResources();

		ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_left);
		layoutParams.rightMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_right);
		rootView.setLayoutParams(layoutParams);

		return rootView;
	}

	@Override
	public StepResult getStepResult(boolean skipped)
	{
		if (step.isHidden())
		{
			// The skipped check runs after this one, so a skipped hidden step still ends with a
			// null answer.
			result.setResult(step.getHiddenDefaultValue());
		}

		if (skipped)
		{
			result.setResult(null);
		}

		return result;
	}
}
