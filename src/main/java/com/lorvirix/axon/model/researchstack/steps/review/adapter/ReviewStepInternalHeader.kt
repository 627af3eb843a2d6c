/*
 * Declares a module-internal QuestionStep subclass with one fixed identifier.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter

import org.researchstack.backbone.step.QuestionStep

internal class ReviewStepInternalHeader: QuestionStep("irrelevant-reviewStepHeader")
