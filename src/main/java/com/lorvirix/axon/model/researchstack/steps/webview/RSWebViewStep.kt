/*
 * Defines a ResearchStack question step with optional HTML content and result type, displayed
 * through RSWebViewLayout at the web-view step fragment destination.
 */
package com.lorvirix.axon.model.researchstack.steps.webview

import com.lorvirix.axon.R
import org.researchstack.backbone.step.QuestionStep

class RSWebViewStep(identifier: String, title: String?) : QuestionStep(identifier, title) {

    var htmlContent: String? = null
    var resultType: String? = null

    override fun getStepLayoutClass(): Class<*> = RSWebViewLayout::class.java

    override fun getDestinationId(): Int =
            R.id.rsb_web_view_step_fragment
}
