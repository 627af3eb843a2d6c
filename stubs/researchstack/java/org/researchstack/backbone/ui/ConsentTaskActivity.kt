/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.step.ConsentDocumentStep
import org.researchstack.backbone.step.ConsentSignatureStep
import org.researchstack.backbone.step.FormStep
import org.researchstack.backbone.step.Step
import org.researchstack.backbone.task.Task
import org.researchstack.backbone.ui.task.TaskActivity
import org.researchstack.backbone.utils.LocaleUtils
import org.researchstack.backbone.utils.RSHTMLPDFWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Runs a consent task. Disagreeing with the consent document ends the task; when the participant
 * agreed, the signed document (its HTML, the names from the form after it, the signature and the
 * date) is written as a PDF at [RSHTMLPDFWriter.getPDFPath] before the result is returned.
 */
class ConsentTaskActivity : TaskActivity() {

    companion object {
        const val EXTRA_OUTPUT_DIRECTORY = "ConsentTaskActivity.ExtraOutputDirectory"
        private const val TAG = "ConsentTaskActivity"
        private const val DEFAULT_DATE_FORMAT = "yyyy-MM-dd"

        fun newIntent(context: Context, task: Task, outputDirectory: String): Intent =
            Intent(context, ConsentTaskActivity::class.java)
                .putExtra(EXTRA_TASK, task)
                .putExtra(EXTRA_OUTPUT_DIRECTORY, outputDirectory)
    }

    /** Folder of the study's downloaded files (section images, documents). */
    val outputDirectory: String?
        get() = intent.getStringExtra(EXTRA_OUTPUT_DIRECTORY)

    override fun endsTask(step: Step): Boolean =
        super.endsTask(step) || (step is ConsentDocumentStep && answers.getStepResult(step.identifier)?.result == false)

    override fun onTaskFinished(result: TaskResult) {
        val steps = task.steps
        val documentIndex = steps.indexOfFirst { it is ConsentDocumentStep }
        if (documentIndex < 0) return
        val document = steps[documentIndex] as ConsentDocumentStep
        if (result.getStepResult(document.identifier)?.result != true) return

        val form = steps.drop(documentIndex + 1).firstOrNull { it is FormStep } as FormStep?
        val name = form?.let { result.getStepResult(it.identifier) }?.let { formResult ->
            form.formSteps.mapNotNull { (formResult.getResultForIdentifier(it.identifier) as? StepResult<*>)?.result?.toString() }
                .filter { it.isNotBlank() }
                .joinToString(" ")
        }
        val signatureStep = steps.firstOrNull { it is ConsentSignatureStep } as ConsentSignatureStep?
        val signature = signatureStep?.let { result.getStepResult(it.identifier)?.result as? String }?.let {
            val png = Base64.decode(it, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(png, 0, png.size)
        }
        val pattern = signatureStep?.signatureDateFormat ?: DEFAULT_DATE_FORMAT
        val date = SimpleDateFormat(pattern, LocaleUtils.getLocaleFromString(LocaleUtils.getPreferredLocale(this))).format(Date())
        try {
            RSHTMLPDFWriter.writePDF(this, task.identifier, document.consentHTML, name, signature, date)
        } catch (e: IOException) {
            Log.e(TAG, "Cannot write the signed consent", e)
        }
    }
}
