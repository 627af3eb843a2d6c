/*
 * Declares a ResearchStack question step for autocomplete answers. It sends navigation to the
 * autocomplete fragment and uses RSAutocompleteLayout for the screen. It holds the completion
 * list, the match-anywhere and restriction flags, a custom string and a description as mutable
 * settings.
 */
package com.lorvirix.axon.model.researchstack.steps.autocomplete

import com.lorvirix.axon.R
import org.researchstack.backbone.answerformat.AnswerFormat
import org.researchstack.backbone.step.QuestionStep

class RSAutocompleteStep constructor(identifier: String) : QuestionStep(identifier) {

    override fun getDestinationId(): Int = R.id.rsb_autocomplete_fragment

    override fun getStepBodyClass(): Class<*> = RSAutocompleteStep::class.java

    /**
     * Because this is lateinit, setAnswerFormat must run before getAnswerFormat; reading it first
     * throws UninitializedPropertyAccessException instead of returning null.
     */
    private lateinit var answerFormat: AnswerFormat
    override fun getAnswerFormat() = answerFormat
    override fun setAnswerFormat(answerFormat: AnswerFormat) { this.answerFormat = answerFormat }

    override fun getStepLayoutClass(): Class<*> = RSAutocompleteLayout::class.java

    var customStringField: String? = null
    var completionList: List<String>? = null
    var isMatchAnywhere: Boolean = false
    var isRestricted: Boolean = false
    var description: String? = null
}
