/*
 * Turns Lorvirix step models into the matching ResearchStack step objects. Callers pass a list to
 * convertLorvirixStepsToRsSteps, which drops disabled steps and sends each remaining one to
 * createRSStep. createRSStep picks a builder by the step's StepType. Each builder creates the
 * ResearchStack step from the id's string form and copies the matching fields. Form and review
 * steps contain other steps, so their builders run those children back through createRSStep on a
 * new converter instance, which makes the conversion recursive.
 */
package com.lorvirix.axon.model.researchstack

import com.lorvirix.axon.model.researchstack.steps.autocomplete.RSAutocompleteStep
import com.lorvirix.axon.model.researchstack.steps.bool.RSBooleanStep
import com.lorvirix.axon.model.researchstack.steps.capture.barcode.RSBarcodeScannerStep
import com.lorvirix.axon.model.researchstack.steps.capture.image.RSImageCaptureStep
import com.lorvirix.axon.model.researchstack.steps.choice.image.RSImageChoiceStep
import com.lorvirix.axon.model.researchstack.steps.choice.text.RSTextChoiceStep
import com.lorvirix.axon.model.researchstack.steps.completion.RSCompletionStep
import com.lorvirix.axon.model.researchstack.steps.consent.RSConsentDocumentStep
import com.lorvirix.axon.model.researchstack.steps.consent.RSConsentSignatureStep
import com.lorvirix.axon.model.researchstack.steps.email.RSEmailStep
import com.lorvirix.axon.model.researchstack.steps.fit.permissions.RSGoogleFitPermissionsStep
import com.lorvirix.axon.model.researchstack.steps.form.section.RSFormSectionStep
import com.lorvirix.axon.model.researchstack.steps.instruction.RSInstructionStep
import com.lorvirix.axon.model.researchstack.steps.location.RSLocationStep
import com.lorvirix.axon.model.researchstack.steps.numeric.RSNumericStep
import com.lorvirix.axon.model.researchstack.steps.picker.value.RSValuePickerStep
import com.lorvirix.axon.model.researchstack.steps.review.RSReviewStep
import com.lorvirix.axon.model.researchstack.steps.scale.continuous.RSContinuousScaleStep
import com.lorvirix.axon.model.researchstack.steps.scale.integer.RSIntegerScaleStep
import com.lorvirix.axon.model.researchstack.steps.scale.text.RSTextScaleStep
import com.lorvirix.axon.model.researchstack.steps.text.RSTextStep
import com.lorvirix.axon.model.researchstack.steps.time.date.RSDateTimeStep
import com.lorvirix.axon.model.researchstack.steps.time.interval.RSTimeIntervalStep
import com.lorvirix.axon.model.researchstack.steps.time.ofday.RSTimeOfDayStep
import com.lorvirix.axon.model.researchstack.steps.webview.RSWebViewStep
import com.lorvirix.axon.model.step.AutocompleteStep
import com.lorvirix.axon.model.step.BarcodeScannerStep
import com.lorvirix.axon.model.step.BooleanStep
import com.lorvirix.axon.model.step.CompletionStep
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.ConsentSectionStep
import com.lorvirix.axon.model.step.ContinuousScaleStep
import com.lorvirix.axon.model.step.DateStep
import com.lorvirix.axon.model.step.EmailStep
import com.lorvirix.axon.model.step.FormSectionStep
import com.lorvirix.axon.model.step.FormStep
import com.lorvirix.axon.model.step.GoogleFitPermissionsStep
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.model.step.InstructionStep
import com.lorvirix.axon.model.step.IntegerScaleStep
import com.lorvirix.axon.model.step.LocationStep
import com.lorvirix.axon.model.step.NumericStep
import com.lorvirix.axon.model.step.ReviewStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.step.TextChoiceStep
import com.lorvirix.axon.model.step.TextScaleStep
import com.lorvirix.axon.model.step.TextStep
import com.lorvirix.axon.model.step.TimeIntervalStep
import com.lorvirix.axon.model.step.TimeOfDayStep
import com.lorvirix.axon.model.step.ValuePickerStep
import com.lorvirix.axon.model.step.WebViewStep

import org.researchstack.backbone.answerformat.TextAnswerFormat
import org.researchstack.backbone.model.Choice
import org.researchstack.backbone.step.QuestionStep

/**
 * Converts Lorvirix step models into ResearchStack steps. Most converters map the Lorvirix
 * description to the ResearchStack text and the Lorvirix text to the title. The autocomplete,
 * completion, image capture, instruction and Google Fit converters instead copy description to
 * description and text to text. The class holds no state, so the nested converters below can use a
 * fresh instance without changing the result.
 */
class RSStepConverter {
    /**
     * Picks the builder from the declared type field, not from the object's runtime class. Each
     * branch casts with `as`, so a step whose type says one thing but whose class is another fails
     * with ClassCastException. The function does not look at isDisabled; filtering is left to its
     * callers.
     */
    private fun createRSStep(mdStep: Step): org.researchstack.backbone.step.Step {
        val type = mdStep.type
        return when (type) {
            StepType.Autocomplete -> toRsAutoCompleteStep(mdStep as AutocompleteStep)
            StepType.BarcodeScanner -> toRsBarcodeScannerStep(mdStep as BarcodeScannerStep)
            StepType.Boolean -> toRsBooleanStep(mdStep as BooleanStep)
            StepType.Completion -> toRsCompletionStep(mdStep as CompletionStep)
            StepType.ConsentReview -> toRsConsentSignatureStep(mdStep as ConsentReviewStep)
            StepType.ContinuousScale -> toRsContinuousScaleStep(mdStep as ContinuousScaleStep)
            StepType.Date -> toRsDateTimeStep(mdStep as DateStep)
            StepType.ConsentSection -> toRsConsentDocumentStep(mdStep as ConsentSectionStep)
            StepType.Email -> toRsEmailStep(mdStep as EmailStep)
            StepType.Form -> toFormStep(mdStep as FormStep)
            StepType.FormSection -> toRsFormSectionStep(mdStep as FormSectionStep)
            StepType.GoogleFitPermissions -> toRsGoogleFitPermissionsStep(mdStep as GoogleFitPermissionsStep)
            StepType.ImageCapture -> toRsImageCaptureStep(mdStep as ImageCaptureStep)
            StepType.ImageChoice -> toRsImageChoiceStep(mdStep as ImageChoiceStep)
            StepType.Instruction -> toRsInstructionStep(mdStep as InstructionStep)
            StepType.IntegerScale -> toRsIntegerScaleStep(mdStep as IntegerScaleStep)
            StepType.Location -> toRsLocationStep(mdStep as LocationStep)
            StepType.Numeric -> toRsNumericStep(mdStep as NumericStep)
            StepType.Text -> toRsTextStep(mdStep as TextStep)
            StepType.TextChoice -> toRsTextChoiceStep(mdStep as TextChoiceStep)
            StepType.TextScale -> toRsTextScaleStep(mdStep as TextScaleStep)
            StepType.TimeInterval -> toRsTimeIntervalStep(mdStep as TimeIntervalStep)
            StepType.TimeOfDay -> toRsTimeOfDayStep(mdStep as TimeOfDayStep)
            StepType.ValuePicker -> toRsValuePickerStep(mdStep as ValuePickerStep)
            StepType.WebView -> toRsWebViewStep(mdStep as WebViewStep)
            // Any StepType without a branch here falls to the else branch and throws
            // IllegalArgumentException naming the type. Adding a new StepType therefore needs both
            // a branch and a builder.
            StepType.ReviewStep -> toRsReviewStep(mdStep as ReviewStep)
            else -> throw IllegalArgumentException("Unrecognized step type ${mdStep.type}")
        }
    }

    /**
     * Builds the ResearchStack form and fills it with its child question steps.
     */
    private fun toFormStep(step: FormStep): org.researchstack.backbone.step.FormStep {
        // The form constructor gets the Lorvirix text and description directly, before the title
        // is handled below.
        val formStep = org.researchstack.backbone.step.FormStep(step.id.stringRepresentation(),
                step.text, step.description)
        // A second instance gives the same output as this one, because the class keeps no state;
        // it is only used to reach the private createRSStep.
        val converter = RSStepConverter()
        val itemList = ArrayList<QuestionStep>()
        // Disabled form items are left out, and the rest keep their order. Each converted item is
        // cast to QuestionStep, so an item type whose builder returns some other kind of step
        // throws ClassCastException here.
        step.formItems
                .filter { it -> !it.isDisabled }
                .forEach { it -> itemList.add(converter.createRSStep(it) as QuestionStep) }

        // The title is written only when text is non-null; otherwise the form keeps whatever title
        // its constructor set. The apply receiver is not used, and step.text is read again.
        step.text?.apply { formStep.title = step.text }
        // Replaces the form's child list as a whole with the filtered, converted items.
        formStep.formSteps = itemList
        formStep.isOptional = step.isOptional
        return formStep
    }

    /**
     * Copies the completion options, matching flags and custom field, then the shared text fields.
     */
    private fun toRsAutoCompleteStep(step: AutocompleteStep): RSAutocompleteStep {
        val autocompleteStep = RSAutocompleteStep(step.id.stringRepresentation())

        // A null completion list leaves the step's own completionList untouched instead of writing
        // null into it.
        step.getCompletionTextList()?.apply {
            autocompleteStep.completionList = this
        }
        autocompleteStep.isMatchAnywhere = step.matchAnywhere
        autocompleteStep.isRestricted = step.restrictValue
        // Like the completion list, customStringField is written only when present.
        step.customStringField?.apply { autocompleteStep.customStringField = this }

        autocompleteStep.isOptional = step.isOptional
        autocompleteStep.description = step.description
        autocompleteStep.text = step.text
        autocompleteStep.question = step.question
        // Every autocomplete step gets a fresh TextAnswerFormat, whatever answer format the
        // Lorvirix model describes.
        autocompleteStep.answerFormat = TextAnswerFormat()

        return autocompleteStep

    }

    /**
     * Only the id, optional flag, text (as stepText) and the two accessibility strings are carried
     * over. Description and question are not copied for this type.
     */
    private fun toRsBarcodeScannerStep(step: BarcodeScannerStep): RSBarcodeScannerStep {
        val barcodeScannerStep = RSBarcodeScannerStep(step.id.stringRepresentation())
        barcodeScannerStep.isOptional = step.isOptional
        barcodeScannerStep.stepText = step.text
        barcodeScannerStep.accessibilityInstructions = step.accessibilityInstructions
        barcodeScannerStep.accessibilityHint = step.accessibilityHint

        return barcodeScannerStep
    }

    private fun toRsBooleanStep(step: BooleanStep): RSBooleanStep {
        val booleanStep = RSBooleanStep(step.id.stringRepresentation())
        booleanStep.isOptional = step.isOptional
        // The Lorvirix defaultValue becomes hiddenDefaultValue, which sits alongside isHidden on
        // the next line.
        booleanStep.hiddenDefaultValue = step.defaultValue
        booleanStep.isHidden = step.isHidden
        booleanStep.text = step.description
        booleanStep.title = step.text
        booleanStep.question = step.question
        return booleanStep
    }

    /**
     * Copies the success and visibility flags, then marks the step as a completion step.
     */
    private fun toRsCompletionStep(step: CompletionStep): RSCompletionStep {
        val completionStep = RSCompletionStep(step.id.stringRepresentation())
        completionStep.isSuccess = step.success
        completionStep.isVisible = step.visible

        completionStep.description = step.description
        completionStep.text = step.text
        // Called with true on every converted completion step, so no completion step leaves here
        // unmarked.
        completionStep.isCompletionStep(true)
        return completionStep
    }

    private fun toRsConsentDocumentStep(step: ConsentSectionStep): RSConsentDocumentStep {
        val consentDocumentStep = RSConsentDocumentStep(step.id.stringRepresentation())
        // The Lorvirix description is used as the consent HTML body. No title, text or question is
        // set.
        consentDocumentStep.consentHTML = step.description

        return consentDocumentStep
    }

    private fun toRsConsentSignatureStep(step: ConsentReviewStep): RSConsentSignatureStep {
        // Only the id carries over; nothing else on ConsentReviewStep is read.
        return RSConsentSignatureStep(step.id.stringRepresentation())
    }

    private fun toRsContinuousScaleStep(step: ContinuousScaleStep): RSContinuousScaleStep {
        val continuousScaleStep = RSContinuousScaleStep(step.id.stringRepresentation())

        continuousScaleStep.isOptional = step.isOptional
        continuousScaleStep.text = step.description
        continuousScaleStep.title = step.text
        continuousScaleStep.question = step.question
        // Each nullable number is passed on only when present, so a missing value keeps the
        // ResearchStack default. For example, minimumValue 0 with maximumValue null calls only
        // setMinimumValue(0).
        step.defaultValue?.apply { continuousScaleStep.setDefaultValue(this) }
        step.minimumValue?.apply { continuousScaleStep.setMinimumValue(this) }
        step.maximumValue?.apply { continuousScaleStep.setMaximumValue(this) }
        step.fractionDigit?.apply { continuousScaleStep.setFractionDigitValue(this) }
        continuousScaleStep.minimumDescription = step.minimumDescription
        continuousScaleStep.maximumDescription = step.maximumDescription
        // The vertical layout flag comes from presentationStyleVertical, and the images below are
        // copied even when null.
        continuousScaleStep.isVerticalLayout = step.presentationStyleVertical

        continuousScaleStep.minimumImage = step.minimumImage
        continuousScaleStep.maximumImage = step.maximumImage
        return continuousScaleStep
    }

    private fun toRsDateTimeStep(step: DateStep): RSDateTimeStep {
        val dateTimeStep = RSDateTimeStep(step.id.stringRepresentation())

        // The date bounds and default are assigned directly, nulls included, unlike the
        // null-guarded setters used by the scale builders.
        dateTimeStep.dateOnly = step.isDateOnly
        dateTimeStep.defaultDate = step.defaultDate
        dateTimeStep.minDate = step.minimumDate
        dateTimeStep.maxDate = step.maximumDate

        dateTimeStep.placeholder = step.placeholder
        dateTimeStep.isOptional = step.isOptional
        dateTimeStep.isHidden = step.isHidden
        dateTimeStep.text = step.description
        dateTimeStep.title = step.text
        dateTimeStep.question = step.question
        // As with the boolean step, the model's defaultValue becomes the hidden default.
        dateTimeStep.hiddenDefaultValue = step.defaultValue
        return dateTimeStep
    }

    private fun toRsEmailStep(step: EmailStep): RSEmailStep {
        val emailStep = RSEmailStep(step.id.stringRepresentation())
        emailStep.isOptional = step.isOptional
        emailStep.placeholder = step.placeholder
        emailStep.text = step.description
        emailStep.title = step.text
        emailStep.question = step.question
        return emailStep
    }

    private fun toRsFormSectionStep(step: FormSectionStep): RSFormSectionStep {
        // Only the text is copied, so description, question and the optional flag are ignored for
        // section headers.
        val formSectionStep = RSFormSectionStep(step.id.stringRepresentation())
        formSectionStep.text = step.text
        return formSectionStep
    }

    /**
     * The Lorvirix text is copied into both the title and the text.
     */
    private fun toRsGoogleFitPermissionsStep(step: GoogleFitPermissionsStep): RSGoogleFitPermissionsStep {
        val googleFitPermissionsStep = RSGoogleFitPermissionsStep(step.id.stringRepresentation())
        googleFitPermissionsStep.title = step.text
        // The permission list is assigned as is, with no filtering or checks.
        googleFitPermissionsStep.permissions = step.permissions
        googleFitPermissionsStep.isOptional = step.isOptional
        googleFitPermissionsStep.description = step.description
        googleFitPermissionsStep.text = step.text
        googleFitPermissionsStep.question = step.question
        return googleFitPermissionsStep
    }

    private fun toRsImageCaptureStep(step: ImageCaptureStep): RSImageCaptureStep {
        val imageCaptureStep = RSImageCaptureStep(step.id.stringRepresentation())

        imageCaptureStep.isOptional = step.isOptional
        // The template image is set only when templateFile is non-null.
        step.templateFile?.apply { imageCaptureStep.templateImage = this }

        imageCaptureStep.accessibilityInstructions = step.accessibilityInstructions
        imageCaptureStep.accessibilityHint = step.accessibilityHint
        // The front camera choice comes from the model's useFrontFacingCamera() rather than from a
        // plain property.
        imageCaptureStep.useFrontCamera = step.useFrontFacingCamera()
        imageCaptureStep.description = step.description
        imageCaptureStep.text = step.text
        return imageCaptureStep
    }

    private fun toRsImageChoiceStep(step: ImageChoiceStep): RSImageChoiceStep {
        // The image choices go straight into the constructor, so the ResearchStack step gets the
        // model's list without conversion.
        val imageChoiceStep = RSImageChoiceStep(step.id.stringRepresentation(), step.imageChoices)
        imageChoiceStep.isOptional = step.isOptional
        imageChoiceStep.text = step.description
        imageChoiceStep.title = step.text
        imageChoiceStep.question = step.question
        return imageChoiceStep
    }

    private fun toRsInstructionStep(step: InstructionStep): RSInstructionStep {
        val instructionStep = RSInstructionStep(step.id.stringRepresentation())


        instructionStep.description = step.description
        instructionStep.text = step.text
        // The file becomes the instruction's facet only when present.
        step.file?.apply{instructionStep.facet = this}

        return instructionStep
    }

    private fun toRsIntegerScaleStep(step: IntegerScaleStep): RSIntegerScaleStep {
        val integerScaleStep = RSIntegerScaleStep(step.id.stringRepresentation())

        integerScaleStep.isOptional = step.isOptional

        // Same pattern as the continuous scale: the default, minimum and maximum are set only when
        // non-null, and there is no fraction-digit setting for integers.
        step.defaultValue?.apply { integerScaleStep.setDefaultValue(this) }
        step.minimumValue?.apply { integerScaleStep.setMinimumValue(this) }
        step.maximumValue?.apply { integerScaleStep.setMaximumValue(this) }

        integerScaleStep.minimumDescription = step.minimumDescription
        integerScaleStep.maximumDescription = step.maximumDescription
        integerScaleStep.isVerticalLayout = step.presentationStyleVertical
        // Step size is also optional and is applied after the bounds.
        step.stepSize?.apply { integerScaleStep.setStepSize(this) }

        integerScaleStep.text = step.description
        integerScaleStep.title = step.text
        integerScaleStep.question = step.question

        return integerScaleStep
    }

    private fun toRsLocationStep(step: LocationStep): RSLocationStep {
        val locationStep = RSLocationStep(step.id.stringRepresentation())

        // Whether to start from the device's current location is taken from the model's
        // useCurrentLocation().
        locationStep.setUseCurrentLocation(step.useCurrentLocation())
        locationStep.isOptional = step.isOptional
        locationStep.placeholder = step.placeholder
        locationStep.text = step.description
        locationStep.title = step.text
        locationStep.question = step.question
        return locationStep
    }

    private fun toRsNumericStep(step: NumericStep): RSNumericStep {
        // The step is built with a new TextAnswerFormat, and the numeric limits are set on the
        // step itself.
        val numericStep = RSNumericStep(step.id.stringRepresentation(), TextAnswerFormat())
        // Bounds are turned into Float before being set. Large integers can lose precision; for
        // example, 16777217 becomes 16777216.0f.
        step.minimum?.apply { numericStep.setMinimum(this.toFloat()) }
        step.maximum?.apply { numericStep.setMaximum(this.toFloat()) }
        // useDecimal() decides whether fractional input is allowed; units are copied as given.
        numericStep.isDecimal = step.useDecimal()
        numericStep.units = step.units
        numericStep.isOptional = step.isOptional
        numericStep.isHidden = step.isHidden
        numericStep.placeholder = step.placeholder
        numericStep.text = step.description
        numericStep.title = step.text
        numericStep.question = step.question
        numericStep.hiddenDefaultValue = step.defaultValue
        return numericStep
    }

    /**
     * Builds a review step whose children are the converted forms of the model's steps.
     */
    private fun toRsReviewStep(reviewStep: ReviewStep): RSReviewStep {
        val step = RSReviewStep(reviewStep.id.stringRepresentation())

        val converter = RSStepConverter()
        // Children are appended to the list the ResearchStack step already holds, in order. They
        // do not go through the isDisabled filter used at the top level and inside forms. A nested
        // review step recurses again.
        reviewStep.steps.forEach { it -> step.steps.add(converter.createRSStep(it)) }

        step.title = reviewStep.text
        // Here the description becomes the question, and the model's own question is not read,
        // which differs from the other question builders.
        step.question = reviewStep.description
        return step
    }

    private fun toRsTextChoiceStep(step: TextChoiceStep): RSTextChoiceStep {
        val textChoiceStep = RSTextChoiceStep(step.id.stringRepresentation(), step.textChoices)
        // allowMultiples() decides single or multiple selection; the choices themselves were
        // passed to the constructor unchanged.
        textChoiceStep.allowMultiples = step.allowMultiples()
        textChoiceStep.isOptional = step.isOptional
        textChoiceStep.text = step.description
        textChoiceStep.title = step.text
        textChoiceStep.question = step.question
        return textChoiceStep
    }

    private fun toRsTextScaleStep(step: TextScaleStep): RSTextScaleStep {
        val textScaleStep = RSTextScaleStep(step.id.stringRepresentation(), step.textChoices)
        textScaleStep.isOptional = step.isOptional
        // The default selection index is set only when present; otherwise no choice is preselected
        // by this code.
        step.defaultIndex?.apply { textScaleStep.setDefaultIndex(this) }
        textScaleStep.isVerticalLayout = step.presentationStyleVertical

        textScaleStep.text = step.description
        textScaleStep.title = step.text
        textScaleStep.question = step.question
        return textScaleStep
    }

    private fun toRsTextStep(step: TextStep): RSTextStep {
        val textStep = RSTextStep(step.id.stringRepresentation(), TextAnswerFormat())
        // The maximum length is turned to text and parsed as Int, so a value like 200 becomes 200.
        // A value whose string form is not a plain integer in Int range makes toInt throw
        // NumberFormatException.
        step.maximumLength?.apply { textStep.setMaximumLength(step.maximumLength.toString().toInt()) }
        // The validation regex and its error message are each copied only when non-null.
        step.validationRegex?.apply { textStep.validationRegex = this }
        step.invalidMessage?.apply { textStep.invalidMessage = this }
        textStep.allowMultipleLines = step.allowMultipleLines()
        textStep.isOptional = step.isOptional
        textStep.isHidden = step.isHidden
        textStep.isSecure = step.isSecure
        // accountMapping is copied with the secure and hidden flags; this builder does not read
        // it.
        textStep.accountMapping = step.accountMapping
        textStep.placeholder = step.placeholder
        textStep.text = step.description
        textStep.title = step.text
        textStep.question = step.question
        textStep.hiddenDefaultValue = step.defaultValue
        return textStep
    }

    private fun toRsTimeIntervalStep(mdStep: TimeIntervalStep): RSTimeIntervalStep {
        val step = RSTimeIntervalStep(mdStep.id.stringRepresentation())
        step.isOptional = mdStep.isOptional
        step.placeholder = mdStep.placeholder
        // The default interval and step size are applied only when present, in the same way as the
        // scale builders.
        mdStep.defaultInterval?.apply { step.setDefaultInterval(this) }
        mdStep.stepSize?.apply { step.setStepSize(this) }
        step.text = mdStep.description
        step.title = mdStep.text
        step.question = mdStep.question
        return step
    }

    private fun toRsTimeOfDayStep(step: TimeOfDayStep): RSTimeOfDayStep {
        val timeOfDayStep = RSTimeOfDayStep(step.id.stringRepresentation())
        timeOfDayStep.isOptional = step.isOptional
        timeOfDayStep.placeholder = step.placeholder
        // The default hour and minute are passed on without null checks, unlike the optional
        // setters in the other builders.
        timeOfDayStep.setDefaultHour(step.defaultHour)
        timeOfDayStep.setDefaultMinute(step.defaultMinute)
        timeOfDayStep.text = step.description
        timeOfDayStep.title = step.text
        timeOfDayStep.question = step.question
        return timeOfDayStep
    }

    private fun toRsValuePickerStep(step: ValuePickerStep): RSValuePickerStep {
        // Each text choice becomes a Choice built from its text, value and detailText, keeping the
        // same order. An empty textChoices list gives an empty picker.
        val choseList: MutableList<Choice<String>> = ArrayList()
        step.textChoices.forEach {
            choseList.add(Choice(it.text, it.value, it.detailText))
        }
        val valuePickerStep = RSValuePickerStep(step.id.stringRepresentation(), choseList)
        valuePickerStep.isOptional = step.isOptional
        valuePickerStep.text = step.description
        valuePickerStep.title = step.text
        valuePickerStep.question = step.question
        return valuePickerStep
    }

    private fun toRsWebViewStep(step: WebViewStep): RSWebViewStep {
        // The Lorvirix text goes in through the constructor, and the description becomes the text
        // below.
        val webViewStep = RSWebViewStep(step.id.stringRepresentation(), step.text)

        webViewStep.htmlContent = step.htmlContent
        // The Lorvirix responseType is copied into the ResearchStack resultType.
        webViewStep.resultType = step.responseType
        webViewStep.isOptional = step.isOptional
        webViewStep.question = step.question
        webViewStep.text = step.description
        return webViewStep
    }

    /**
     * Public entry point. It returns a new list in input order with disabled top-level steps
     * removed, and an empty input gives an empty list. If any step's type is unrecognized, the
     * whole call throws and no partial list comes back.
     */
    fun convertLorvirixStepsToRsSteps(mdStepsList: List<Step>): List<org.researchstack.backbone.step.Step> {
        val rsStepsList = ArrayList<org.researchstack.backbone.step.Step>()
        mdStepsList
                .filter { !it.isDisabled }
                .forEach { rsStepsList.add(createRSStep(it)) }

        return rsStepsList
    }

}
