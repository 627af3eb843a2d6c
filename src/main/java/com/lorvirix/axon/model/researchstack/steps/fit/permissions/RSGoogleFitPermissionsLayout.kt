/*
 * Shows a ResearchStack step that asks the user to grant Google Fit access and reports the outcome
 * to the step host. initialize casts the step and asks the injected GoogleFitUploader whether the
 * step's read, write and historical settings are already granted. It then subscribes to the
 * uploader's permissionGranted LiveData and fills the views. The positive button either requests
 * authorization or, once access is granted, saves the permissions, starts the uploader and
 * advances. The LiveData answer to a request drives the granted or rejected path, and the observer
 * is removed on detach and re-added on attach.
 */
package com.lorvirix.axon.model.researchstack.steps.fit.permissions

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.utils.AxonUtils

import java.util.ArrayList
import java.util.EnumMap

import org.koin.core.KoinComponent
import org.koin.core.inject
import org.researchstack.backbone.ResourcePathManager
import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.step.Step
import org.researchstack.backbone.ui.ViewWebDocumentActivity
import org.researchstack.backbone.ui.callbacks.StepCallbacks
import org.researchstack.backbone.ui.step.layout.StepLayout
import org.researchstack.backbone.ui.step.layout.TextViewLinkHandler
import org.researchstack.backbone.ui.views.SubmitBar
import org.researchstack.backbone.utils.LocaleUtils

class RSGoogleFitPermissionsLayout : RelativeLayout, StepLayout, KoinComponent {

    private companion object {
        /**
         * Codes compared with each permission entry's readWrite value: 1 is read only, 2 is write
         * only, 3 is both, so an entry with 3 lands in both lists.
         */
        const val PERMISSION_READ = 1
        const val PERMISSION_WRITE = 2
        const val PERMISSION_READ_WRITE = 3
    }

    /**
     * Koin-injected; its permissionGranted LiveData carries the authorization answer back to this
     * view.
     */
    private val googleFitRepository: GoogleFitUploader by inject()

    private var callbacks: StepCallbacks? = null

    private lateinit var step: RSGoogleFitPermissionsStep

    /**
     * Stays null until initializeStep looks it up, which is why every use goes through ?.
     */
    private var submitBar: SubmitBar? = null

    private var permissionStatus: TextView? = null

    /**
     * Kept as one instance so that the same observer can be added in initialize and
     * onAttachedToWindow and removed in onDetachedFromWindow.
     */
    private val permissionObserver = Observer<Boolean> { granted ->
        if (granted) {
            onPermissionGranted()
        } else {
            onPermissionRejected()
        }
    }

    //region Constructors

    constructor(context: Context) : super(context) {
        // Every constructor inflates the same layout into this view, so the child views exist
        // before initialize looks them up.
        inflateViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        inflateViews()
    }

    //endregion

    private fun getIncludeHistoricalPerType(step: RSGoogleFitPermissionsStep)
            : Map<HealthDataType, Boolean> {
        // Maps each readable type to the includeHistorical flag of its first matching entry. Later
        // duplicates are ignored through containsKey, and write-only entries (2) never appear.
        // Entries with a null subType, or one that fromString maps to null, are skipped. Example:
        // (steps, 3, true) then (steps, 1, false) gives {steps=true}.
        val result = EnumMap<HealthDataType, Boolean>(HealthDataType::class.java)

        step.permissions?.forEach { data ->
            data.subType?.let { subType ->
                val healthDataType = HealthDataType.fromString(subType)
                val readOk = healthDataType != null && (data.readWrite == PERMISSION_READ)
                val readWriteOk = healthDataType != null && data.readWrite == PERMISSION_READ_WRITE
                if ((readOk || readWriteOk) && !result.containsKey(healthDataType)) {
                    result[healthDataType] = data.includeHistorical()
                }
            }
        }
        return result
    }

    private fun getPermissions(step: RSGoogleFitPermissionsStep, permissionType: Int)
            : List<HealthDataType> {
        // Holds distinct types in first-seen order for entries whose readWrite equals
        // permissionType or 3. Example: (heart, 1), (steps, 3), (weight, 2) give [heart, steps]
        // for read and [steps, weight] for write.
        val permissions = ArrayList<HealthDataType>()

        step.permissions?.forEach { data ->
            data.subType?.let { subType ->
                val healthDataType = HealthDataType.fromString(subType)
                val readOrWriteOk = healthDataType != null && (data.readWrite == permissionType)
                val readWriteOk = healthDataType != null && data.readWrite == PERMISSION_READ_WRITE
                if ((readOrWriteOk || readWriteOk) && !permissions.contains(healthDataType)) {
                    permissions.add(healthDataType)
                }
            }
        }

        return permissions
    }

    private fun getReadPermissions(step: RSGoogleFitPermissionsStep): List<HealthDataType> {
        return getPermissions(step, PERMISSION_READ)
    }

    private fun getWritePermissions(step: RSGoogleFitPermissionsStep): List<HealthDataType> {
        return getPermissions(step, PERMISSION_WRITE)
    }

    private fun inflateViews() {
        LayoutInflater.from(context).inflate(R.layout.md_layout_google_fit_permissions_step, this, true)
    }

    /**
     * Binds the step's texts and colors to the views and sets up both submit bar buttons.
     * permissionsAlreadyGranted decides whether the status line shows and whether the positive
     * button gets the md_next or the md_grant title.
     */
    private fun initializeStep(permissionsAlreadyGranted: Boolean) {
        findViewById<TextView>(R.id.title).apply {
            text = step.title
        }

        findViewById<TextView>(R.id.question).apply {
            text = step.question
            setTextColor(step.principalTextColor)
        }

        findViewById<TextView>(R.id.title).apply {
            if (step.text.isNullOrBlank()) {
                visibility = GONE
            } else {
                text = step.text
                setTextColor(step.principalTextColor)
            }
        }

        findViewById<TextView>(R.id.description).apply {
            if (step.description.isNullOrBlank()) {
                visibility = GONE
            } else {
                visibility = VISIBLE
                // The description is parsed as HTML. A tapped link is turned into an absolute path
                // by ResourcePathManager and opened in ViewWebDocumentActivity under the step
                // title.
                text = Html.fromHtml(step.description)
                setTextColor(step.secondaryTextColor)

                movementMethod = object : TextViewLinkHandler() {
                    override fun onLinkClick(url: String) {
                        val newUrl = ResourcePathManager.getInstance()
                            .generateAbsolutePath(0, url)
                        val intent = ViewWebDocumentActivity.newIntentForContent(
                            this@RSGoogleFitPermissionsLayout.context,
                            step.title,
                            newUrl
                        )
                        this@RSGoogleFitPermissionsLayout.context.startActivity(intent)
                    }
                }
            }
        }

        permissionStatus =
            findViewById<TextView>(R.id.permission_status)?.apply {
                // Shown at first only when access is already granted. onPermissionRejected may
                // later show it with the required message instead.
                visibility = if (permissionsAlreadyGranted) VISIBLE else GONE
            }

        permissionStatus?.apply {
            text = LocaleUtils.getLocalizedString(context, R.string.md_gfit_permission_granted)
        }

        submitBar = findViewById(R.id.submit_bar)
        submitBar?.positiveActionView?.visibility = View.VISIBLE
        submitBar?.setPositiveTitleColor(step.colorSecondary)
        setPositiveAction(submitBar, permissionsAlreadyGranted)

        // The skip button appears only on optional steps. It advances with no result and does not
        // save permissions or start the uploader.
        submitBar?.negativeActionView?.visibility = if (step.isOptional) View.VISIBLE else View.GONE
        submitBar?.setNegativeTitleColor(step.primaryColor)
        submitBar?.setNegativeAction(View.OnClickListener {
            if (callbacks != null) {
                callbacks!!.onSaveStep(StepCallbacks.ACTION_NEXT, step, null)
            }
            submitBar?.clearActions()
        })
    }

    /**
     * Reached from the observer when the uploader reports true, or from the positive button once
     * access was granted. Stores the derived lists and historical map, starts the uploader, then
     * advances.
     */
    private fun onPermissionGranted() {
        val readPermissions = getReadPermissions(step)
        val writePermissions = getWritePermissions(step)
        val includeHistoricalPerType = getIncludeHistoricalPerType(step)
        googleFitRepository.saveGrantedPermissions(readPermissions, writePermissions, includeHistoricalPerType)
        googleFitRepository.start()
        if (callbacks != null) {
            callbacks!!.onSaveStep(StepCallbacks.ACTION_NEXT, step, null)
        }
    }

    private fun onPermissionRejected() {

        Toast.makeText(
            context, LocaleUtils.getLocalizedString(
                context, R.string.md_gfit_permission_not_granted
            ), Toast.LENGTH_SHORT
        ).show()

        // Required steps keep the user here: the status line switches to the required message, and
        // the positive button below is rebound to request authorization again. Optional steps only
        // get the toast.
        if (!step.isOptional) {
            permissionStatus?.text = LocaleUtils.getLocalizedString(
                context,
                R.string.md_gfit_permission_are_required
            )
            permissionStatus?.visibility = VISIBLE
        }

        setPositiveAction(submitBar, false)

    }

    /**
     * accessGranted is captured by the listener, so the button keeps its behaviour until this
     * method is called again, as onPermissionRejected does.
     */
    private fun setPositiveAction(submitBar: SubmitBar?, accessGranted: Boolean) {
        val granted = if (!accessGranted) R.string.md_grant else R.string.md_next
        submitBar?.setPositiveTitle(
            LocaleUtils.getLocalizedString(
                context,
                granted
            )
        )
        submitBar?.setPositiveAction(View.OnClickListener {

            if (accessGranted) {
                onPermissionGranted()
            } else {
                // Only starts the request; the answer arrives later through permissionGranted and
                // permissionObserver.
                googleFitRepository.requestAuthorization(
                    AxonUtils.getActivity(context),
                    getReadPermissions(step),
                    getWritePermissions(step),
                    getIncludeHistoricalPerType(step)
                )
            }
            submitBar?.clearActions()

        })
    }

    override fun initialize(step: Step, result: StepResult<*>?) {
        (step as RSGoogleFitPermissionsStep).apply {
            this@RSGoogleFitPermissionsLayout.step = this
        }

        val permissionsAlreadyGranted = googleFitRepository.arePermissionsAlreadyGranted(
            getReadPermissions(step),
            getWritePermissions(step),
            getIncludeHistoricalPerType(step)
        )

        // Requires the view's context to be an AppCompatActivity. The observer is bound to that
        // activity's lifecycle while this view is attached to a window, and drives both outcomes.
        googleFitRepository.permissionGranted.observe(context as AppCompatActivity, permissionObserver)

        initializeStep(permissionsAlreadyGranted)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs only once initialize has set step. LiveData ignores the same observer being added
        // again with the same owner, so the first attach after initialize adds nothing; after a
        // detach, this re-registers it.
        if (::step.isInitialized) {
            googleFitRepository.permissionGranted.observe(context as AppCompatActivity, permissionObserver)
        }
    }

    override fun onDetachedFromWindow() {
        // Stops delivery while the view is detached.
        googleFitRepository.permissionGranted.removeObserver(permissionObserver)
        super.onDetachedFromWindow()
    }

    override fun getStepResult(): StepResult<*>? {
        // The step records no answer; granted permissions are stored through the uploader instead.
        return null
    }

    /**
     * Tells the host ACTION_PREV but returns false, so the back press is not treated as consumed
     * here.
     */
    override fun isBackEventConsumed(): Boolean {
        if (callbacks != null) {
            callbacks!!.onSaveStep(StepCallbacks.ACTION_PREV, step, null)
        }
        return false
    }

    override fun setCallbacks(callbacks: StepCallbacks) {
        this.callbacks = callbacks
    }

    override fun getLayout(): View {
        return this
    }

    /**
     * No-ops required by StepLayout.
     */
    override fun setCancelEditMode(isCancelEdit: Boolean) {}
    override fun isEditView(isEditView: Boolean) {}
    override fun setRemoveFromBackStack(removeFromBackStack: Boolean) {}

}
