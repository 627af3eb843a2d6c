/*
 * A question step that carries Google Fit permission entries and an HTML description. It routes to
 * its own fragment destination and is shown by RSGoogleFitPermissionsLayout.
 */
package com.lorvirix.axon.model.researchstack.steps.fit.permissions

import com.lorvirix.axon.R
import com.lorvirix.axon.model.GoogleFit.MDPermission

import java.util.ArrayList

import org.researchstack.backbone.step.QuestionStep

class RSGoogleFitPermissionsStep(
    identifier: String
) : QuestionStep(identifier) {

    /**
     * Both may stay null; the layout then finds no permissions and hides the description.
     */
    var permissions: ArrayList<MDPermission>? = null
    var description: String? = null

    override fun getDestinationId(): Int {
        return R.id.rsb_google_fit_permission_step_fragment
    }

    override fun getStepLayoutClass(): Class<*> {
        return RSGoogleFitPermissionsLayout::class.java
    }
}
