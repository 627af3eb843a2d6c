/*
 * Binds one review row for a captured image: title and optional description come from the
 * RSImageCaptureStep, and the stored result is read as a file path whose scaled bitmap is shown.
 * showImage and showSkippedState toggle the image, full-screen button and skipped label as
 * opposite sets, so a missing result and an unreadable file both end in the skipped state.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.capture.image.RSImageCaptureStep
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

import java.io.File
import java.io.FileNotFoundException

class ImageCaptureStepViewHolder(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?) :
    BaseReviewStepViewHolder(itemView, clickHandler) {

    private val title: TextView = itemView.findViewById(R.id.imageCaptureStepQuestionTitle)
    private val question: TextView = itemView.findViewById(R.id.imageCaptureStepQuestionItself)
    private val image: ImageView = itemView.findViewById(R.id.imageCaptureImageStepQuestionAnswer)
    private val skipped: TextView = itemView.findViewById(R.id.imageCaptureImageStepQuestionSkippedAnswer)
    private val fullScreenImage: ImageButton = itemView.findViewById(R.id.imageCaptureImageStepQuestionAnswerFullscreen)

    /**
     * Turns a missing file into null instead of an exception, so bind can fall back to the skipped
     * state; other exceptions from getScaledBitmapFromFile are not caught here.
     */
    private fun loadBitmapFromFileWithFullPath(path: String): Bitmap? {
        return try {
            getScaledBitmapFromFile(File("", path))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    private fun showImage(bitmap: Bitmap?) {
        skipped.visibility = View.GONE

        image.visibility = View.VISIBLE
        fullScreenImage.visibility = View.VISIBLE

        image.setImageBitmap(bitmap)
    }

    private fun showSkippedState() {
        image.visibility = View.GONE

        // Drops the bitmap held by the hidden view so an image from an earlier bind does not stay
        // attached to it.
        image.setImageBitmap(null)
        fullScreenImage.visibility = View.GONE
        skipped.visibility = View.VISIBLE

        stepResultViewUtils.setAnswer(skipped, null)
    }

    override fun bind(data: StepAndResults) {
        super.bind(data)

        val step = data.step as RSImageCaptureStep

        stepResultViewUtils.setTitle(title, step.text)

        val descText = step.description
        if (descText.isNullOrBlank()) question.visibility = View.GONE
        else {
            question.text = step.description
            question.visibility = View.VISIBLE
        }

        // A null result shows the skipped state and returns from bind before any file access.
        val answer = data.result.result?.toString() ?: run {
            showSkippedState()
            return
        }

        (loadBitmapFromFileWithFullPath(answer))?.run {
            showImage(this)
            // The listener captures this bind's step and path; it is only set here, while the
            // skipped state just hides the button.
            fullScreenImage.setOnClickListener { clickHandler?.onFullScreenImageClick(step, answer) }
        } ?: run {
            showSkippedState()
            return
        }
    }
}
