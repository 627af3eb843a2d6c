/*
 * Declares an image-capture question step that routes to the capture fragment and uses
 * RSImageCaptureLayout. It holds an optional template image, a camera choice, a description and
 * accessibility strings.
 */
package com.lorvirix.axon.model.researchstack.steps.capture.image

import com.lorvirix.axon.R
import com.lorvirix.cortex.model.contextobjects.Facet
import org.researchstack.backbone.step.QuestionStep

class RSImageCaptureStep constructor(identifier: String) : QuestionStep(identifier) {

    override fun getDestinationId(): Int = R.id.rsb_image_capture_step_fragment

    override fun getStepLayoutClass(): Class<*> = RSImageCaptureLayout::class.java

    var templateImage: Facet? = null
    /**
     * Renames the Java getter from getUseFrontCamera() to useFrontCamera(). The default of false
     * leaves the front camera unselected.
     */
    @get:JvmName("useFrontCamera")
    var useFrontCamera: Boolean = false
    var description: String? = null
    var accessibilityInstructions: String? = null
    var accessibilityHint: String? = null
}
