/*
 * Declares a barcode-scanner question step that routes to the app's scanner fragment and uses
 * RSBarcodeScannerLayout for its screen.
 */
package com.lorvirix.axon.model.researchstack.steps.capture.barcode

import com.lorvirix.axon.R
import org.researchstack.backbone.step.QuestionStep

class RSBarcodeScannerStep constructor(identifier: String) : QuestionStep(identifier) {

    override fun getDestinationId(): Int = R.id.rsb_barcode_scanner_step_fragment

    override fun getStepLayoutClass(): Class<*> = RSBarcodeScannerLayout::class.java

    /**
     * These three strings stay null until a caller assigns them.
     */
    var accessibilityInstructions: String? = null
    var accessibilityHint: String? = null
    var stepText: String? = null
}
