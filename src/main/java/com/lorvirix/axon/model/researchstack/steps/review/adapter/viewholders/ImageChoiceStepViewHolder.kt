/*
 * Binds one review row for an image choice answer. The value stored under the "answer" key is
 * matched against the RSImageChoiceStep's choices, and the match supplies the image file name and
 * caption. The image is loaded from the Axon general output directory; with no match, a skipped
 * label is shown instead.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lorvirix.axon.Axon
import com.lorvirix.axon.MDAxonInternal
import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.choice.image.RSImageChoiceStep
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

import java.io.File
import java.io.FileNotFoundException

class ImageChoiceStepViewHolder(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?) :
    BaseReviewStepViewHolder(itemView, clickHandler) {

    private val title: TextView = itemView.findViewById(R.id.imageChoiceStepQuestionTitle)
    private val question: TextView = itemView.findViewById(R.id.imageChoiceStepQuestionItself)
    private val image: ImageView = itemView.findViewById(R.id.imageChoiceImageStepQuestionAnswer)
    private val answer: TextView = itemView.findViewById(R.id.imageChoiceStepQuestionAnswer)
    private val skipped: TextView = itemView.findViewById(R.id.imageChoiceStepQuestionSkipped)

    /**
     * The cast requires the shared Axon instance to be an MDAxonInternal, otherwise it throws, and
     * a null output directory becomes an empty string.
     */
    private fun getAxonGeneralOutputDirectory(): String {
        return (Axon.sharedInstance() as MDAxonInternal).generalOutputDirectory ?: ""
    }

    override fun bind(data: StepAndResults) {
        super.bind(data)

        val selectedResultValue = data.result.results["answer"]

        var answerText: String? = null
        var fileName: String? = null

        (data.step as RSImageChoiceStep).choices.forEach { choice ->
            if (choice.value == selectedResultValue) {
                fileName = choice.facet.filename
                answerText = choice.text
            }
        }

        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)

        // An absent or empty file name counts as a skipped answer, hiding both the image and the
        // caption.
        if (fileName.isNullOrEmpty()) {
            stepResultViewUtils.setAnswer(skipped, null)
            skipped.visibility = View.VISIBLE
            image.visibility = View.GONE
            answer.visibility = View.GONE
        } else {
            try {
                // fileName is a var captured by the forEach lambda, so Kotlin cannot smart-cast it
                // and !! is needed even after the null check.
                getScaledBitmapFromFile(File(getAxonGeneralOutputDirectory(), fileName!!))
                    .let { bitmap ->
                        image.setImageBitmap(bitmap)
                        image.visibility = View.VISIBLE
                        answer.text = answerText
                        answer.visibility = View.VISIBLE
                        skipped.visibility = View.GONE
                    }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }
}
