/*
 * Feeds a RecyclerView with StepAndResults rows, using one view holder kind per resolved step
 * type. getItemViewType turns each row's step into a StepType ordinal, onCreateViewHolder maps
 * that ordinal back to a layout and a holder, and onBindViewHolder hands the row to the holder's
 * bind. Holders that accept taps receive internalClickHandler, which looks up the tapped row and
 * forwards it to the externally set clickHandler when the tap happens. When isInForm is true, that
 * delegate is null, so every holder is built with a null delegate.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.AutoCompleteStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.BarCodeScannerStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.BaseReviewStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.BooleanStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.ContinuousScaleStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.DateTimeStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.EmailStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.FormSectionStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.FormStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.ImageCaptureStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.ImageChoiceStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.InstructionStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.IntegerScaleStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.LocationStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.NumericStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.ReviewStepHeaderViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.TextChoiceStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.TextScaleStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.TextStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.TimeIntervalsStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.TimeOfDayStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.ValuePickerStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders.WebViewStepViewHolder
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults
import com.lorvirix.axon.model.researchstack.steps.review.data.StepTypeResolver
import com.lorvirix.axon.model.step.StepType

import org.researchstack.backbone.R
import org.researchstack.backbone.step.Step
import org.researchstack.backbone.ui.step.fragments.ReviewStepRowClickHandler

/**
 * isInForm is passed on to most holders, and when true it also leaves internalClickHandler null.
 * DiffUtilCallback compares rows when a new list is submitted.
 */
class ReviewStepAdapter(
        val isInForm: Boolean = false
) : ListAdapter<StepAndResults, RecyclerView.ViewHolder>(DiffUtilCallback()) {

    /**
     * One resolver serves the adapter for its whole lifetime, and its getType result alone decides
     * which holder a row gets.
     */
    private val stepTypeResolver = StepTypeResolver()

    /**
     * Read when a tap happens rather than captured at construction, so it can be set or replaced
     * after the adapter and its holders exist. While it is null, every tap is dropped.
     */
    internal var clickHandler: ReviewStepRowClickHandler? = null

    /**
     * Only the step decides the view type, and the step result is ignored. The returned ordinal
     * must match one of the branches in onCreateViewHolder, or creating the holder throws
     * IllegalArgumentException.
     */
    override fun getItemViewType(position: Int): Int {
        val (step, _ ) = getItem(position)
        return stepTypeResolver.getType(step).ordinal
    }

    /**
     * Every holder created below must extend BaseReviewStepViewHolder, because any other holder
     * would fail this cast.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BaseReviewStepViewHolder).bind(getItem(position))
    }

    /**
     * Inflates with the parent's context so views pick up its theme, and passes attachToRoot as
     * false because RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Header, instruction and form section holders are built without the click delegate or
            // isInForm.
            StepType.ReviewStepHeader.ordinal ->
                inflater.inflate(R.layout.rsb_review_step_header_layout, parent, false).let {
                    ReviewStepHeaderViewHolder(it)
                }
            StepType.Boolean.ordinal ->
                inflater.inflate(R.layout.rsb_boolean_step_layout, parent, false).let {
                    BooleanStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.ContinuousScale.ordinal ->
                inflater.inflate(R.layout.rsb_continuous_scale_step_layout, parent, false).let {
                    ContinuousScaleStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.Instruction.ordinal ->
                inflater.inflate(R.layout.rsb_instruction_step_layout, parent, false).let {
                    InstructionStepViewHolder(it) }
            StepType.Date.ordinal ->
                inflater.inflate(R.layout.rsb_date_time_step_layout, parent, false).let {
                    DateTimeStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.BarcodeScanner.ordinal ->
                inflater.inflate(R.layout.rsb_barcode_scanner_review_step_layout, parent, false).let {
                    BarCodeScannerStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.Email.ordinal ->
                inflater.inflate(R.layout.rsb_email_step_layout, parent, false).let {
                    EmailStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.TimeOfDay.ordinal ->
                inflater.inflate(R.layout.rsb_time_of_day_step_layout, parent, false).let {
                    TimeOfDayStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.TimeInterval.ordinal ->
                inflater.inflate(R.layout.rsb_time_intervals_step_layout, parent, false).let {
                    TimeIntervalsStepViewHolder(it,  internalClickHandler, isInForm) }
            StepType.Location.ordinal ->
                inflater.inflate(R.layout.rsb_location_step_layout, parent, false).let {
                    LocationStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.ImageCapture.ordinal ->
                inflater.inflate(R.layout.rsb_image_capture_step_layout, parent, false).let {
                    // Image capture, image choice, web view and form holders take the delegate but
                    // not isInForm.
                    ImageCaptureStepViewHolder(it, internalClickHandler) }
            StepType.ImageChoice.ordinal ->
                inflater.inflate(R.layout.rsb_image_choice_step_layout, parent, false).let {
                    ImageChoiceStepViewHolder(it, internalClickHandler) }
            StepType.ValuePicker.ordinal ->
                inflater.inflate(R.layout.rsb_value_picker_step_layout, parent,false).let {
                    ValuePickerStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.TextScale.ordinal ->
                inflater.inflate(R.layout.rsb_text_scale_step_layout, parent, false).let {
                    TextScaleStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.Autocomplete.ordinal ->
                inflater.inflate(R.layout.rsb_autocomplete_step_layout, parent, false).let {
                    AutoCompleteStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.Text.ordinal ->
                inflater.inflate(R.layout.rsb_text_step_layout, parent, false).let {
                    TextStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.WebView.ordinal ->
                inflater.inflate(R.layout.rsb_web_view_step_layout, parent, false).let {
                    WebViewStepViewHolder(it, internalClickHandler) }
            StepType.Numeric.ordinal ->
                inflater.inflate(R.layout.rsb_numeric_step_layout, parent, false).let {
                    NumericStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.IntegerScale.ordinal ->
                inflater.inflate(R.layout.rsb_integer_scale_step_layout, parent, false).let {
                    IntegerScaleStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.TextChoice.ordinal ->
                inflater.inflate(R.layout.rsb_text_choice_step_layout, parent, false).let {
                    TextChoiceStepViewHolder(it, internalClickHandler, isInForm) }
            StepType.Form.ordinal ->
                inflater.inflate(R.layout.rsb_form_step_layout, parent, false).let {
                    FormStepViewHolder(it, internalClickHandler) }
            StepType.FormSection.ordinal ->
                inflater.inflate(R.layout.rsb_form_section_step_layout, parent, false).let {
                    FormSectionStepViewHolder(it) }
            else -> throw IllegalArgumentException("Unrecognized Step Type in ReviewStep Adapter, cannot inflate ViewType: $viewType")
        }
    }

    /**
     * Created while the adapter is constructed, so it exists before onCreateViewHolder runs, and
     * each holder keeps the reference it was given. It stays null for the adapter's lifetime when
     * isInForm is true.
     */
    private val internalClickHandler: InternalClickDelegate? = if(isInForm.not()) object:InternalClickDelegate{
        // Elapsed-realtime time of the last forwarded full-screen tap. It starts at 0, so the
        // first tap normally passes.
        private var lastClickAt = 0L
        // Debounce window in milliseconds. It applies only to full-screen image taps, not to item
        // taps.
        private val MIN_TIME_BETWEEN_CLICKS = 250

        // The position is resolved against the current list, so a holder must pass its current
        // adapter position, and an out-of-range position makes getItem throw. The row is
        // destructured into step and result and forwarded unchanged.
        override fun onItemTappedAt(position: Int) {
            clickHandler?.let { handler ->
                getItem(position).also { (step, stepResult) ->
                    handler.onStepTappedForEdition(step, stepResult)
                }
            }
        }

        // SystemClock.elapsedRealtime is monotonic, so changes to the wall clock cannot open or
        // close the debounce window.
        override fun onFullScreenImageClick(step: Step, imageUrl: String) {
            clickHandler?.let {handler ->
                // ignore repeated taps arriving within MIN_TIME_BETWEEN_CLICKS ms
                if (SystemClock.elapsedRealtime() - lastClickAt < MIN_TIME_BETWEEN_CLICKS) return
                // Updated only for taps that get forwarded, so ignored taps do not extend the
                // window. With lastClickAt at 1000, a tap at 1200 is dropped (200 < 250), while
                // one at 1300 passes and sets lastClickAt to 1300.
                lastClickAt = SystemClock.elapsedRealtime()
                handler.onImageCaptureStepTappedForFullScreen(step, imageUrl)
            }
        }
    } else null

    /**
     * Callback the holders use: item taps report an adapter position, while image taps pass the
     * step and image URL directly.
     */
    interface InternalClickDelegate {
        fun onItemTappedAt(position: Int)
        fun onFullScreenImageClick(step: Step, imageUrl: String)
    }
}
