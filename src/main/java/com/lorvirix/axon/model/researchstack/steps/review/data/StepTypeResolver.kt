/*
 * Maps a Step object to a StepType by matching the end of its class's canonical name against a
 * fixed list of suffixes. A class whose name has none of those suffixes, or has no canonical name
 * at all, makes getType throw IllegalArgumentException instead of returning a fallback.
 */
package com.lorvirix.axon.model.researchstack.steps.review.data

import com.lorvirix.axon.model.step.StepType
import org.researchstack.backbone.step.Step

class StepTypeResolver {
    fun getType(step: Step): StepType {
        // Because only the suffix is matched, a class in any package resolves by its simple name
        // alone: for example, a class ending in RSBooleanStep gives StepType.Boolean.
        with(step.javaClass.canonicalName) {
            return when {
                // Local and anonymous classes have a null canonical name, so they fail here.
                this == null -> {
                    throw IllegalArgumentException("Unrecognized Step Type in StepTypeResolver: ${step.javaClass.canonicalName}")
                }
                endsWith("ReviewStepInternalHeader") -> StepType.ReviewStepHeader
                endsWith("RSBooleanStep") -> StepType.Boolean
                endsWith("RSInstructionStep") -> StepType.Instruction
                endsWith("RSFormSectionStep") -> StepType.FormSection
                endsWith("RSDateTimeStep") -> StepType.Date
                endsWith("RSBarcodeScannerStep") -> StepType.BarcodeScanner
                endsWith("RSAutocompleteStep") -> StepType.Autocomplete
                endsWith("RSEmailStep") -> StepType.Email
                endsWith("RSTimeOfDayStep") -> StepType.TimeOfDay
                endsWith("RSTimeIntervalStep") -> StepType.TimeInterval
                endsWith("RSLocationStep") -> StepType.Location
                endsWith("RSImageCaptureStep") -> StepType.ImageCapture
                endsWith("RSImageChoiceStep") -> StepType.ImageChoice
                endsWith("RSValuePickerStep") -> StepType.ValuePicker
                endsWith("RSTextScaleStep") -> StepType.TextScale
                endsWith("RSContinuousScaleStep") -> StepType.ContinuousScale
                endsWith("RSTextStep") -> StepType.Text
                endsWith("RSWebViewStep") -> StepType.WebView
                endsWith("RSNumericStep") -> StepType.Numeric
                endsWith("RSIntegerScaleStep") -> StepType.IntegerScale
                endsWith("RSTextChoiceStep") -> StepType.TextChoice
                endsWith("RSReviewStep") -> StepType.ReviewStep
                // This broad suffix is checked last and catches any remaining class name ending in
                // FormStep; RSFormSectionStep has already been matched above.
                endsWith("FormStep") -> StepType.Form
                else -> throw IllegalArgumentException("Unrecognized Step Type in StepTypeResolver: ${step.javaClass.canonicalName}")
            }
        }
    }
}
