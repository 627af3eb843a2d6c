/*
 * Shows an image-choice survey step as a row of greyscale images, one per choice, and records the
 * tapped choice's value as the step's answer. getBodyView loads each choice's image from its facet
 * file and keeps a color copy and a greyscale copy, each tagged with the choice index. It builds
 * the row only once every choice has an image; otherwise no image is placed. Taps go to onClick,
 * which recolors the row through setupImagesAndResultText and writes the value into result, which
 * getStepResult returns or clears when skipped. The view must be built before getBodyAnswerState
 * or onClick run, since they use question, greyImages and colorImages set there.
 */
package com.lorvirix.axon.model.researchstack.steps.choice.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.R;
import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.axon.utils.AxonUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.TextUtils;

/*
 * Define the body of the Survey Step
 *
 */
public class RSImageChoiceBody implements StepBody, View.OnClickListener {

    public RSImageChoiceStep step;
    public StepResult<String> result;

    /**
     * Color bitmaps and their greyscale versions, each tagged with its choice index; once sorted,
     * entry i belongs to choice i and to the i-th child of imagesContainer.
     */
    public List<OrderedBitmap> colorImages;
    public List<OrderedDrawable> greyImages;
    public TextView choiceText;
    public LinearLayout imagesContainer;
    public TextView question;

    /**
     * Value passed to getBodyView; only 1 makes an unanswered required step recolor the question
     * and return a message.
     */
    public int viewType;

    /**
     * The step must be an RSImageChoiceStep or the cast throws; a null result is replaced by an
     * empty one for this step so onClick can write into it.
     */
    public RSImageChoiceBody(Step step, StepResult result) {
        this.step = (RSImageChoiceStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        //the step starts without an answer
        isStepEmpty.postValue(true);
    }

    /**
     * Answered means the stored answer is non-empty; optional steps pass either way.
     */
    private boolean isFieldConsideredValid() {
        boolean nonEmptyAnswer = result != null && !TextUtils.isEmpty(result.getResult());
        return step.isOptional() || nonEmptyAnswer;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // Black is set first so an earlier error color is cleared once the answer is valid.
        question.setTextColor(Color.BLACK); //reset error state

        if (isFieldConsideredValid()) {
            return BodyAnswer.VALID;
        } else {
            if (viewType == 1) {
                question.setTextColor(step.getActionFailedColor());
                return new BodyAnswer(false, R.string.md_text_choice_step_empty);
            }
        }
        return BodyAnswer.INVALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.md_body_image_choice_step, parent, false);
        Context ctx = parent.getContext();
        Resources resources = parent.getResources();

        this.viewType = viewType;

        colorImages = new ArrayList<>();
        greyImages = new ArrayList<>();

        ProgressBar loader = view.findViewById(R.id.md_loader);
        // Tints the spinner with the step's primary color.
        loader.getIndeterminateDrawable().setColorFilter(step.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        choiceText = view.findViewById(R.id.choice_text);
        choiceText.setTextColor(step.getPrincipalTextColor());

        imagesContainer = view.findViewById(R.id.images_container);
        question = view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        // One params object is shared by all images: zero width with weight 1 splits the row
        // equally among them, with 8-pixel margins on each side.
        LinearLayout.LayoutParams margin =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        margin.setMargins(8, 8, 8, 8);

        // The loader is hidden after the last image is placed. If any choice yields no image, it
        // is hidden after the loop.
        if (step.getChoices().size() > 0) {
            loader.setVisibility(View.VISIBLE);
        }
        //Load the images to the linear layout
        for (int i = 0; i < step.getChoices().size(); i++) {
            // A choice without a facet, or whose file is not found, leaves bitmap null and adds
            // nothing to either list.
            Bitmap bitmap = null;
            if (step.getChoices().get(i).getFacet() != null) {
                try {
                    bitmap = AxonUtils.getBitmapFromFile(((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory(),
                    ((MDChoice) (step.getChoices().get(i))).getFacet().getFilename());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    Drawable imgWrapperDrawable = null;
                    try {
                        // Both lists grow together, so greyImages' size counts the choices that
                        // have produced an image so far.
                        colorImages.add(new OrderedBitmap(bitmap, i));
                        imgWrapperDrawable = AxonUtils.convertDrawableToGreyscale(new BitmapDrawable(resources, bitmap));
                        greyImages.add(new OrderedDrawable(imgWrapperDrawable, i));
                        // True only on the last choice, and only when every choice has an image;
                        // e.g. with 3 choices and one missing file the count stops at 2 and
                        // nothing is added to the row.
                        if (greyImages.size() == step.getChoices().size()) {
                            //keep the images in the order of the choices
                            Collections.sort(colorImages,
                                    (first, second) -> first.getOrderedPosition() - second.getOrderedPosition());
                            Collections.sort(greyImages,
                                    (first, second) -> first.getOrderedPosition() - second.getOrderedPosition());
                            for (OrderedDrawable grayImg : greyImages) {
                                ImageView img = new ImageView(ctx);
                                img.setImageDrawable(grayImg.getOrderedDrawable());
                                img.setLayoutParams(margin);
                                // With all choices present, the index in the sorted list equals
                                // the choice index, which onClick reads back as the position.
                                img.setTag(greyImages.indexOf(grayImg));
                                img.setAdjustViewBounds(true);
                                img.setOnClickListener(this);
                                imagesContainer.addView(img);
                            }

                            //picks initial result and setup view
                            if (result.getResults().size() > 0) {
                                // Restores a stored answer: the first choice whose value equals
                                // the "answer" entry is shown in color with its text; with no
                                // match the step stays marked empty.
                                List<MDChoice<String>> choices = step.getChoices();
                                for (MDChoice<String> choice : choices) {
                                    if (choice.getValue().equals(result.getResults().get("answer"))) {
                                        int pos = choices.indexOf(choice);
                                        setupImagesAndResultText(pos, choice.getText());
                                        isStepEmpty.postValue(false);
                                        break;
                                    }
                                }
                            }
                            // The row is shown only once it is complete.
                            imagesContainer.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Covers the case where the row was never built, so the loader does not keep spinning.
        if (greyImages.size() != step.getChoices().size()) {
            loader.setVisibility(View.GONE);
        }

        Resources res = parent.getResources();
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        // Horizontal margins come from dimension resources.
        layoutParams.leftMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_right);
        view.setLayoutParams(layoutParams);

        return view;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // Otherwise the value set by onClick or restored from the stored result is returned
        // unchanged.
        if (skipped) {
            // get empty the result
            result.setResult(null);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // The tag set when the row was built is the choice index.
        int position = (int) v.getTag();
        //the step now has an answer
        isStepEmpty.postValue(false);
        MDChoice<String> choice = step.getChoices().get(position);
        setupImagesAndResultText(position, choice.getText());
        // Only the choice's value is stored; its text appears in choiceText.
        result.setResult(choice.getValue());
    }

    /**
     * Relies on the i-th child, greyImages entry and colorImages entry all belonging to choice i;
     * e.g. tapping position 2 greys every image, then puts colorImages entry 2 on child 2.
     */
    private void setupImagesAndResultText(int position, String choice) {
        //Get grey images and reset to grey scale
        for (int i = 0; i < imagesContainer.getChildCount(); i++) {
            ((ImageView) imagesContainer.getChildAt(i)).setImageDrawable(greyImages.get(i).getOrderedDrawable());
        }
        //Set the selected img in color
        ((ImageView) imagesContainer.getChildAt(position)).setImageBitmap(colorImages.get(position).getOrderedBitmap());
        choiceText.setText(choice);
    }

    /**
     * Pairs a greyscale drawable with its choice index so the list can be sorted back into choice
     * order.
     */
    public class OrderedDrawable {
        public Drawable drawable;
        public int position;

        private Drawable getOrderedDrawable() {
            return drawable;
        }

        private int getOrderedPosition() {
            return position;
        }

        private OrderedDrawable(Drawable drawable, int position) {
            this.drawable = drawable;
            this.position = position;
        }
    }

    /**
     * Pairs a color bitmap with its choice index so the list can be sorted back into choice order.
     */
    public class OrderedBitmap {
        public Bitmap bitmap;
        public int position;

        private Bitmap getOrderedBitmap() {
            return bitmap;
        }

        private int getOrderedPosition() {
            return position;
        }

        private OrderedBitmap(Bitmap bitmap, int position) {
            this.bitmap = bitmap;
            this.position = position;
        }
    }
}
