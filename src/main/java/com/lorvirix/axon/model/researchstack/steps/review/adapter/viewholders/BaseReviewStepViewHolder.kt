/*
 * Shared base for review-step rows in a RecyclerView. bind connects an optional edit button to the
 * adapter's click delegate and sets the row's top margin; it is marked CallSuper, so subclasses
 * call it before filling their own views. The nested StepResultViewUtils formats title, question
 * and answer views and changes style and question choice when the row sits inside a form. A helper
 * decodes an image file at a reduced power-of-two sample size.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView

import androidx.annotation.CallSuper
import androidx.annotation.VisibleForTesting
import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

import java.io.File

import org.researchstack.backbone.step.Step

abstract class BaseReviewStepViewHolder(itemView: View,
                                        val clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                                        private val isInForm: Boolean = false
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private val button: View? = itemView.findViewById(R.id.reviewStepEditButton)
    @VisibleForTesting
    var stepResultViewUtils = StepResultViewUtils(isInForm)

    @CallSuper
    open fun bind(data: StepAndResults) {
        // With no delegate the button is INVISIBLE rather than GONE, so it still keeps its space,
        // and its listener is cleared so a recycled row stops forwarding taps.
        if (clickHandler != null) {
            button?.visibility = View.VISIBLE
            button?.setOnClickListener(this)
        } else {
            button?.visibility = View.INVISIBLE
            button?.setOnClickListener(null)
        }

        // There are three margins: section rows in a form, other rows in a form, and rows outside
        // a form; getDimension returns pixels as a float, which is truncated to Int.
        val topMargin = itemView.resources.getDimension(
                if (isInForm) {
                    if (this is FormSectionStepViewHolder) {
                        R.dimen.rsb_reviewStep_section_item_top_margin_in_form
                    } else {
                        R.dimen.rsb_reviewStep_item_top_margin_in_form
                    }
                } else {
                    R.dimen.rsb_reviewStep_item_top_margin
                }).toInt()
        (itemView.layoutParams as RecyclerView.LayoutParams).run {
            this.topMargin = topMargin
            itemView.layoutParams = this
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    internal fun getScaledBitmapFromFile(file: File, width: Int = 100, height: Int = 100): Bitmap? {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()

        options.inJustDecodeBounds = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
        // bitmap; the second decode returns the bitmap, or null if the file cannot be decoded.
        BitmapFactory.decodeFile(file.path, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, width, height)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(file.path, options)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, desiredWidth: Int, desiredHeight: Int): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // Example: a 1000x800 image with a 100x100 target gives halves of 500 and 400; 500 and 400
        // give 2, 250 and 200 give 4, then 100 > 100 fails, so 4 is returned and the image decodes
        // at 250x200.
        if (height > desiredHeight || width > desiredWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > desiredHeight && halfWidth / inSampleSize > desiredWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    override fun onClick(v: View?) {
        // Sends the holder's current adapter position when the tap happens, not the position it
        // had when it was bound.
        clickHandler?.onItemTappedAt(adapterPosition)
    }

    class StepResultViewUtils(private val isInForm: Boolean = false) {

        fun setAnswer(textView: TextView, answer: String?) {
            // A null or empty answer shows the skipped label in green on a drawable background;
            // any other text, even whitespace, is shown as given on a grey background.
            if (answer == null || answer.isEmpty()) {
                textView.setText(R.string.rsb_reviewstep_skipped)
                textView.setTextColor(textView.resources.getColor(R.color.rsb_jade_green, null))
                textView.setBackgroundResource(R.drawable.rsb_reviewstep_skipped_rect)
            } else {
                textView.text = answer
                textView.setTextColor(textView.resources.getColor(R.color.rsb_greyish_brown, null))
                textView.setBackgroundColor(textView.resources.getColor(R.color.rsb_athens_gray, null))
            }
        }

        fun setQuestion(textView: TextView, step: Step) {
            // Outside a form the step's question comes before its text; inside a form the question
            // is ignored. When neither applies the view is hidden.
            textView.text = if (step.question?.isNotEmpty() == true && !isInForm) {
                textView.visibility = View.VISIBLE
                step.question
            } else if (step.text?.isNotEmpty() == true) {
                textView.visibility = View.VISIBLE
                step.text
            } else {
                textView.visibility = View.GONE
                ""
            }
        }

        fun setTitle(textView: TextView, title: String?) {
            // Unlike setAnswer, a whitespace-only title also hides the view; a visible title gets
            // the form or non-form text appearance.
            if (title == null || title.isBlank()) {
                textView.visibility = View.GONE
            } else {
                with(textView) {
                    setTextAppearance(if (isInForm) R.style.rsb_review_step_form_sub_step_title_style else R.style.rsb_review_step_sub_step_title_style)
                    visibility = View.VISIBLE
                    text = title
                }
            }
        }
    }
}
