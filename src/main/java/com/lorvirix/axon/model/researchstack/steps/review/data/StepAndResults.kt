/*
 * Pairs a step with its result; only the result can be reassigned later.
 */
package com.lorvirix.axon.model.researchstack.steps.review.data

import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.step.Step

data class StepAndResults(
        val step: Step,
        var result: StepResult<Any>
)
