/*
 * Shows a barcode scanner step on a review-list row: after the base bind sets up the edit button
 * and margin, the step's stepText becomes the title and the result's toString becomes the answer.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.capture.barcode.RSBarcodeScannerStep
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

class BarCodeScannerStepViewHolder(itemView: View,
                                   clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                                   isInForm: Boolean = false) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    private val title = itemView.findViewById<TextView>(R.id.barcodeStepQuestionTitle)
    private val answer = itemView.findViewById<TextView>(R.id.barcodeStepQuestionAnswer)

    override fun bind(data: StepAndResults) {
        super.bind(data)

        val barCodeScannerStep = data.step as RSBarcodeScannerStep
        stepResultViewUtils.setTitle(title, barCodeScannerStep.stepText)

        // A null result gives a null string, which setAnswer shows as the skipped marker with its
        // own styling.
        val stringResult = data.result.result?.toString()
        stepResultViewUtils.setAnswer(answer, stringResult)
    }
}
