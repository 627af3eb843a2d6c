/*
 * Turns a finished task's step results into a server task response and carries it through a phased
 * upload that can resume after restarts, cancellations and network loss. sendResponse launches
 * work on an IO coroutine scope tied to uploaderJob. Survey and consent tasks are converted to
 * JSON, wrapped in a PendingResponse that the repository persists, and handed to
 * uploadPendingResponse, which dispatches on the response's phase: create the response, upload its
 * files, mark it complete, then delete it. Each phase handler sets the next phase and calls
 * uploadPendingResponse again, so one upload is a chain of nested suspend calls. Authentication
 * tasks instead map their results to account fields and sign the user up. The uploadingResponses
 * and failedResponses lists are shared with broadcast receivers and a connectivity listener, which
 * cancel every upload on logout or disconnect and restart from persisted state on login, study
 * setup or reconnect.
 */
package com.lorvirix.axon.managers.response

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.managers.network.NetworkConnectivityManager
import com.lorvirix.axon.model.base.AxonNotification
import com.lorvirix.axon.model.researchstack.RSResponseConverter
import com.lorvirix.axon.model.step.CompletionStep
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.FormSectionStep
import com.lorvirix.axon.model.step.FormStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.task.AuthenticationTask
import com.lorvirix.axon.model.task.ConsentTask
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.response.TaskResponse
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.JsonParseException
import com.lorvirix.cortex.api.APIPathFactory
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FastBodyProperty
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.Gender
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue
import com.lorvirix.cortex.model.contextobjects.FileUpload
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.utils.RSHTMLPDFWriter

/**
 * Acts as its own CoroutineScope, so every launch in this class runs on Dispatchers.IO under
 * whatever uploaderJob holds at that moment. Cancelling that one job stops all running uploads
 * together. The init block wires network and notification listeners that drive retries and
 * cancellations.
 */
class UserResponseUploader(
        private val context: Context,
        private val sessionInfo: AxonSessionInfo,
        private val apiClient: ApiClient,
        private val pendingResponseRepository: PendingResponseRepository,
        private val connectivityManager: NetworkConnectivityManager,
        private val cortexParser: CortexParser,
        private val cortexUtils : CortexUtils,
        private val axonUtils: AxonUtils2,
        private val notificationCenter: NotificationCenter
    ) : ResponseUploader, CoroutineScope
{

    // TASK_COMPLETED_TAG marks a temporary root key. The JSON builders write it, and
    // createPendingResponse removes it before the response content is stored or sent.
    private companion object {
        const val TAG = "UserResponseUploader"
        const val TASK_COMPLETED_TAG : String = "completed"
    }

    // Holds either the data or the fault of a server call. Callers test fault (or data) for null
    // to pick a branch, and both may be null.
    class Result<T, F>(val data: T? = null, val fault: F? = null)

    // A var because a cancelled Job cannot be reused. initJob swaps in a fresh Job once this one
    // is no longer active, and the coroutineContext getter then picks up the new one.
    private var uploaderJob: CompletableJob = Job()

    // Responses with a phase chain currently running. A synchronized list is used because IO
    // coroutines and broadcast receivers both touch it. contains and remove rely on
    // PendingResponse's equals.
    private val uploadingResponses : MutableList<PendingResponse> = Collections.synchronizedList(mutableListOf())
    // Responses moved here by setFailedPendingResponse. They stay until retrySendingResponse or a
    // fresh uploadPendingResponse call removes them. Cancelling uploads does not clear this list.
    private val failedResponses : MutableList<PendingResponse> = Collections.synchronizedList(mutableListOf())

    // Thin inner wrappers that only delegate to the Axon factory and the ResearchStack converter,
    // declared at the end of this class.
    private val objectsFactory = ResponseObjectFactory()
    private val resultConverter = RSResultConverter()

    //Will be set internally in the update logic when all completion step is found.
    private var taskCompletionSucceeded: Boolean = false

    // Receives per-file upload progress broadcasts. It finds the pending response, uploading or
    // failed, that owns the named file, updates that file's progress, and re-posts the response's
    // overall completion as task progress.
    private val handleFileUploadNotification  = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without extras or without the "object" bundle is ignored. Inside the
            // bundle the filename is required because of the !!.
            val extras = intent.extras ?:return
            val uploadData = extras.getBundle("object") ?: return
            val filename = uploadData.getString("filename")!!
            val progress = uploadData.getFloat("progress")

            // Uploading responses are searched before failed ones, and the first response holding
            // a file with that name wins.
            val pendingResponse = getPendingResponseForUploadingFileName(filename)

            // Progress for a file name that belongs to no known response is dropped silently.
            pendingResponse?.let {
                it.setUploadProgressForFile(filename, progress)
                notifySendResponseProgress(it.taskId, it.uploadCompletion())
            }
        }
    }

    // Reacts to auth entity changes by the value under "new", compared ignoring case. "account"
    // restarts persisted uploads and "noAuthEntity" cancels all uploads. Any other value is
    // ignored.
    private val handleUserDidChange =  object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The extras must exist and "object" must be a Map or null. Any other type makes the
            // cast throw.
            val incomingData = intent.extras!!.get("object") as Map<*, *>?

            (incomingData?.get("new") as String?)?.let {
                if (it.equals("account", true)) {
                    Log.d(TAG, "New user login detected.")
                    //New user logged in, let's retry persisted pending responses
                    retryPersistedPendingResponses()
                } else if (it.equals("noAuthEntity", true)) {
                    Log.d(TAG, "User logout detected.")
                    cancelAllPendingResponseUploads()
                }
            }
        }
    }

    // Only the presence of a non-null "object" extra matters here. Its content is never read
    // before persisted uploads are retried.
    private val handleStudyConfigured =  object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val studyData = intent.extras
            if (studyData != null && studyData.get("object") != null) {
                retryPersistedPendingResponses()
            }
        }
    }

    // Ties uploads to connectivity: reconnecting restarts all persisted responses from their saved
    // phases, and disconnecting cancels every running chain.
    private val connectivityListener  = object: NetworkConnectivityManager.NetworkConnectivityListener {
        override fun onConnected() {
            Log.d(TAG, "Network connected!")
            //Device is connected again, let's retry to upload responses
            retryPersistedPendingResponses()
        }

        override fun onDisconnected()
        {
            // Counts the coroutines currently launched under uploaderJob before they are
            // cancelled.
            Log.d(TAG, "Network disconnected! Pending uploads : ${uploaderJob.children.count()}")
            cancelAllPendingResponseUploads()
        }
    }

    // Registers for the three notifications that drive retries and progress, using
    // notificationCenter itself as the observer object. The registrations happen once, when the
    // uploader is constructed.
    init {

        connectivityManager.addNetworkConnectivityListener(connectivityListener)

        notificationCenter.registerObserver(
            notificationCenter,
            "kMDNotificationUploadOperationProgress",
            handleFileUploadNotification
        )

        notificationCenter.registerObserver(
            notificationCenter,
            "kAuthEntityChangedNotification",
            handleUserDidChange
        )

        notificationCenter.registerObserver(
            notificationCenter,
            "kStudySettedNotification",
            handleStudyConfigured
        )
    }

    // The getter builds a new context on each access. After initJob replaces uploaderJob, later
    // launch calls attach to the new job, while coroutines under the old job stay cancelled.
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + uploaderJob

    // Cancels every running upload and forgets which ones were in flight. Clearing
    // uploadingResponses lets a later retry start them again, because
    // retryPersistedPendingResponses skips responses that are still listed. failedResponses is
    // left as it is.
    private fun cancelAllPendingResponseUploads() {
        Log.d(TAG, "Cancelling pending response uploads.")

        // Cancelling this context cancels its Job element, uploaderJob, and all its children.
        // Cancellation is cooperative: running chains stop at their next whenJobIsNotActive check
        // or suspension point, and uploaderJob.isActive stays false until initJob runs.
        coroutineContext.cancel() //JOB CANCELLED
        //All uploads are cancelled. We don't use a persisted state for uploading responses.
        //When the network is enabled again and we can retry the pending responses,
        //we can start again from the persisted state of the pending responses.

        //Also uploading responses is cleaned.
        uploadingResponses.clear()
    }

    // Collects the values of account-mapped steps into account field names. Each flattened result
    // whose identifier is a key of idsToMap is turned into a Step, its result is converted to
    // JSON, and a present c_value is stored under step.mappedToProperty. For example, a gender
    // step mapped to "gender" whose c_value is "female" yields {"gender": "female"}. When two
    // steps map to the same property, the later result overwrites the earlier one.
    private fun fieldNamesToValues(idsToMap: MutableMap<String, ObjectInstance>, flattenedResults: ArrayList<StepResult<*>>): MutableMap<String, String>
    {
        // Returned as a mutable map because sendResponseForAuthenticationTask adds c_task and
        // invitationToken to it afterwards.
        var fieldNamesToValues = hashMapOf<String, String>()

        flattenedResults.forEach { result ->
            idsToMap[result.identifier]?.let { stepObject ->
                try {
                    val step: Step? = objectsFactory.createStep(stepObject)
                    val resultJson : JsonObject = resultConverter.getValueFromRSResultStep(step!!.type, result)
                    resultJson["c_value"]?.let {
                        fieldNamesToValues[step!!.mappedToProperty] = resultJson["c_value"].asString
                    }
                }
                catch (ex : InstanceObjectTypeNotFoundException) {
                    Log.e(TAG, "Unexpected exception while parsing step:", ex)
                }
            }
        }

        return fieldNamesToValues
    }

    // Matches by task id string, ignoring case, and returns the first match. If a task has several
    // responses in the collection, only the first one is ever seen by callers.
    private fun filterPendingResponseForTaskId(taskId: ObjectId, responseSet: Collection<PendingResponse>): PendingResponse? {
        return responseSet.firstOrNull {
            taskId.stringRepresentation().equals(it.taskId.stringRepresentation(), true)
        }
    }

    // Reduces nested ResearchStack results to their leaves, depth first. A StepResult with
    // non-empty child results is replaced by its flattened children. If none of those children
    // qualify, the parent itself is kept. A StepResult with no children is kept only when its own
    // result is non-null, and items that are not StepResults are dropped. For example, a form
    // result with children q1 (result "x") and q2 (result null) yields [q1]; if both children were
    // null, the form result itself would be returned.
    private fun flattenResultsRecursively(results: Collection<*>) : ArrayList<StepResult<*>> {
        val flattenedResult = arrayListOf<StepResult<*>>()
        results.forEach { item ->

            if (item is StepResult<*>) {
                val stepResults = item.results

                val stepResultsValues: Collection<*>? = stepResults?.values;

                if (stepResultsValues != null && stepResultsValues.isNotEmpty())
                {
                    val listOfChildren = flattenResultsRecursively(stepResultsValues)

                    if (listOfChildren.isNotEmpty()) {
                        flattenedResult.addAll(listOfChildren)
                    }
                    else {
                        flattenedResult.add(item)
                    }
                }
                else if (item.result != null) {
                    flattenedResult.add(item)
                }
            }
        }

        return flattenedResult
    }

    // Builds the context keys that are copied into every step response and into the root response.
    // Each key is added only when its value is non-empty: c_account for a logged-in user,
    // c_public_user, c_task, c_group and c_study. For example, a logged-out participant with a
    // public token and no group gets c_public_user, c_task and c_study.
    private fun getAccountStepResponseInfoValues(studyId: ObjectId, taskId: ObjectId): Map<String, String> {
        val responseInfoValues = hashMapOf<String, String>()

        apiClient.currentUser?.id?.stringRepresentation()?.let {
            responseInfoValues["c_account"] = it
        }

        if (!sessionInfo.publicUserToken.isNullOrEmpty()) {
            // The let repeats the null check because a property of another object cannot be
            // smart-cast after isNullOrEmpty.
            sessionInfo.publicUserToken?.let {
                responseInfoValues["c_public_user"] = it
            }
        }

        if(taskId.stringRepresentation().isNotEmpty()) {
            responseInfoValues["c_task"] = taskId.stringRepresentation()
        }

        // currentGroupId may have been set by signUp from the registration response, so responses
        // sent after registering carry that group.
        if(!sessionInfo.currentGroupId.isNullOrEmpty()) {
            sessionInfo.currentGroupId?.let {
                responseInfoValues["c_group"] = it
            }
        }

        if (studyId.stringRepresentation().isNotEmpty()) {
            responseInfoValues["c_study"] = studyId.stringRepresentation()
        }

        return responseInfoValues
    }

    // Returns a new list with the uploading responses first and then, unless excluded, the failed
    // ones. Callers can therefore iterate it while the shared lists change.
    private fun getAllPendingResponses(includeFailed: Boolean = true) : List<PendingResponse> {
        val pendingResponses = arrayListOf<PendingResponse>()

        if (uploadingResponses.isNotEmpty())  {
            pendingResponses.addAll(uploadingResponses)
        }

        if (includeFailed) {
            if (failedResponses.isNotEmpty()) {
                pendingResponses.addAll(failedResponses)
            }
        }

        return pendingResponses
    }

    /**
     * Given a [task] and the [results] associated to it, it returns a [JsonObject] corresponding to the API response
     * of the consent step of the task.
     * It returns null if the consent review identifier is empty.
     */
    private fun getConsentResultsAsJsonResponse(task: ConsentTask, results: ArrayList<StepResult<*>>): JsonObject? {
        // The consent review step's id becomes c_step and is also the identifier looked for among
        // the flattened results.
        val consentStepIdentifier = task.consentReviewIdentifier

        if (TextUtils.isEmpty(consentStepIdentifier)) {
            return null
        }

        val consentResponse = JsonObject()

        consentResponse.addProperty("c_step", consentStepIdentifier)
        consentResponse.addProperty("type", "c_consent_review")

        // The lookup ignores case, and the matching result is expected to hold a Boolean
        // acceptance. When no result matches, the consent step is recorded only as skipped, with
        // no c_value, which createConsentResponse then reads as not accepted.
        results.firstOrNull { consentStepIdentifier.equals(it.identifier, true) }?.let { consentStepResult ->
            val isConsentAccepted = consentStepResult.result as Boolean
            consentResponse.addProperty("c_value", isConsentAccepted)

            consentStepResult.startDate?.let {
                try {
                    val date = consentStepResult.startDate!!;
                    // Dates use the Long2 format. If parsing fails, the failure is reported
                    // through assertDebugMode and that date is simply left out.
                    consentResponse.addProperty("c_start_date", cortexParser.stringFromDate(date, DateParseFormat.Long2))
                }
                catch (ex : ParseException){
                    axonUtils.assertDebugMode("Start date cannot be parsed for the consent Step.")
                }
            }

            consentStepResult.endDate?.let {
                try {
                    val date = consentStepResult.endDate!!;
                    consentResponse.addProperty("c_end_date", cortexParser.stringFromDate(date, DateParseFormat.Long2))
                }
                catch (ex : ParseException){
                    axonUtils.assertDebugMode("End date cannot be parsed for the consent Step.")
                }
            }
        } ?: run {
            consentResponse.addProperty("c_skipped", true)
        }

        return consentResponse
    }

    // Maps each server-created step response's _id to the upload slot of its "content" facet. The
    // file value may come directly as a FilePropertyValue or wrapped in a PropertyInstance.
    // Because getFileValuesForStepResponse yields at most one value, each step response
    // contributes at most one upload, and steps without files contribute none.
    private fun getFileUploadsByStep(stepResponses: JsonArray): Map<String, FileUpload> {
        val fileUploadsByStep = mutableMapOf<String, FileUpload>()

        for (stepResponsesIterator in stepResponses) {
            val stepResponse = stepResponsesIterator.asJsonObject

            val responseId = stepResponse["_id"].asString

            for (file in getFileValuesForStepResponse(stepResponse)) {
                if (file is PropertyInstance) {
                    val value = file.value
                    if (value is FilePropertyValue) {
                        val uploadForFile = value.getUploadForFacet("content")

                        if (uploadForFile != null) {
                            fileUploadsByStep[responseId] = uploadForFile
                        }
                    }
                }
                else if (file is FilePropertyValue) {
                    val uploadForFile = file.getUploadForFacet("content")

                    if (uploadForFile != null) {
                        fileUploadsByStep[responseId] = uploadForFile
                    }
                }
            }
        }

        return fileUploadsByStep
    }


    private fun getFileValuesForStepResponse(stepResponse: JsonObject): List<Any> {
        // Parses the step response returned by the server into an ObjectInstance so its file
        // properties can be read.
        val responseObject = cortexParser.createObjectInstance(stepResponse)

        //Fall back to the c_file property when c_value holds no file.
        var fileValue = responseObject!!.valueForPropertyWithName("c_value")
        // A consent response keeps its Boolean acceptance in c_value and its PDF in c_file, so a
        // Boolean or absent c_value falls back to c_file. An image step keeps its file in c_value.
        if (fileValue == null || fileValue is Boolean) {
            fileValue = responseObject.fileValueWithPropertyName("c_file");
        }

        // The list holds zero or one element.
        val fileValuesList = arrayListOf<Any>()
        if (fileValue != null) {
            fileValuesList.add(fileValue)
        }
        return fileValuesList
    }

    // Collects the expanded step objects that carry a non-null c_account_map property, keyed by
    // object id. fieldNamesToValues matches these keys against StepResult identifiers, so a step's
    // result identifier must equal its object id to be mapped. Steps without an expanded object
    // reference are skipped.
    private fun getMappedAccountIdsToSteps(task: Task): MutableMap<String, ObjectInstance> {
        val step2StepData = mutableMapOf<String, ObjectInstance>()
        val steps = task.getSteps()
        //Collect the steps which have a c_account_map value
        for (step in steps) {
            val stepO = step.expandedObjectReference

            if (stepO != null) {
                val cAccountMapProperty = (stepO.customProperties?.get("c_account_map"))
                cAccountMapProperty?.let { cAccountMapInstance ->
                    val cAccountMapValue = cAccountMapInstance.value
                    if (cAccountMapValue != null)
                    {
                        val stepId = stepO.id.stringRepresentation()
                        step2StepData[stepId] = stepO
                    }
                }
            }
        }

        return step2StepData
    }

    // Used by the progress receiver to find a response by file name. Failed responses are searched
    // as well, after the uploading ones.
    private fun getPendingResponseForUploadingFileName(fileName: String): PendingResponse? {
        for (pendingResponse in getAllPendingResponses()) {
            if (pendingResponse.hasFileUploadWithFileName(fileName)) {
                return pendingResponse
            }
        }
        return null
    }


    /**
     * Given a Task and its TaskResult returns the JsonArray containing
     * the individual step responses.
     * The step's resources are returned in the [resourcePathByFileName] map.
     */
    @Synchronized
    private fun getStepResponsesAsJsonArray(task: Task, taskResult: TaskResult, extraStepInfo: Map<String, String>,
                                            resourcePathByFileName: MutableMap<String, String>): JsonArray {
        // Walks the task's steps in order and builds one JSON object per step that has something
        // to report. Steps that cannot be parsed or are disabled are skipped, and so are form
        // containers and ids containing "Confirm". A form item's result is taken from its parent's
        // result. The method also writes taskCompletionSucceeded as a side effect, so it and its
        // caller are @Synchronized on this instance.
        val stepResponses = JsonArray()
        val steps = task.getSteps()

        for (stepRef in steps) {
            // A step whose object type the factory cannot map is logged and skipped, so it is
            // missing from the response rather than aborting the whole task.
            val step: Step = try {
                val stepO = stepRef.expandedObjectReference;

                objectsFactory.createStep(stepO)
            }
            catch (ex : InstanceObjectTypeNotFoundException)
            {
                Log.e(TAG, "Unexpected exception while parsing step object:", ex)
                continue;
            }

            if (step.isDisabled) {
                // skip disabled steps
                continue;
            }

            if (step is FormStep || step is FormSectionStep) {
                // form containers are skipped, their items are handled as form items
                continue
            }

            // This id is both the c_step sent to the server and the key used to look up the result
            // in taskResult.
            val stepIdentifier = step.id.stringRepresentation()

            // Skip the confirmation steps
            if (stepIdentifier.contains("Confirm")) {
                // The substring check is case-sensitive, so an id containing "confirm" in
                // lowercase is still sent.
                continue
            }

            val stepResponse = JsonObject()
            stepResponse.addProperty("c_step", stepIdentifier)
            stepResponse.addProperty("type", step.responseType)

            val stepResult: StepResult<*>?

            // if this is a formItem, use the parent step result results array
            if (step.isFormItem) {
                // A form item's result is nested inside the parent form step's result under the
                // item's id. If the parent has no result, stepResult becomes null and the item is
                // skipped below.
                val parentStep = step.parentStep
                val parentStepResult: StepResult<*>? = taskResult.getStepResult(parentStep.id.stringRepresentation())
                val parentResults = parentStepResult?.let {
                    parentStepResult.getResultForIdentifier(step.id.stringRepresentation()) as StepResult<*>?
                }

                stepResult = parentResults
            } else {
                stepResult = taskResult.getStepResult(stepIdentifier)
            }

            // A step with no result is omitted entirely, not even marked as skipped.
            if (stepResult == null) continue

            // The converter returns the step's value keys, such as c_value. Each key is copied in,
            // and JsonObject.add replaces any key of the same name already present.
            val json: JsonObject = resultConverter.getValueFromRSResultStep(step!!.type, stepResult)

            for ((key, value) in json.entrySet()) {
                stepResponse.add(key, value)
            }

            // Both dates use the Long2 format. If parsing fails, the failure is reported through
            // assertDebugMode and only that date is omitted.
            stepResult.startDate?.let {
                try {
                    val startDate = stepResult.startDate!!
                    stepResponse.addProperty("c_start_date", cortexParser.stringFromDate(startDate, DateParseFormat.Long2))
                } catch (ex: ParseException) {
                    axonUtils.assertDebugMode("Start date cannot be parsed")
                }
            }

            stepResult.endDate?.let {
                try {
                    val endDate = stepResult.endDate;
                    stepResponse.addProperty("c_end_date", cortexParser.stringFromDate(endDate!!, DateParseFormat.Long2))
                }
                catch (ex: ParseException) {
                    axonUtils.assertDebugMode("End date cannot be parsed")
                }
            }

            // A result without a value is kept as skipped only if the step was actually shown,
            // that is, if it has a start date. For example, an optional question left blank
            // produces {c_step, type, c_start_date, c_skipped: true}, while an unvisited step
            // produces nothing.
            if (stepResponse["c_value"] == null) {
                //If start date is null that means that it has not been interacted.
                if (stepResult?.startDate == null) continue

                //The field is null, defined it as skipped
                stepResponse.addProperty("c_skipped", true)
            }
            else if (step!!.type == StepType.ImageCapture && stepResponse["c_value"] != null) {
                //Create a resource pair object for the single image file
                val imageJson = stepResponse.remove("c_value")

                //Get the local URI of the file to upload
                val localJSONURI =  imageJson.asString
                // The image step's c_value holds a local file URI. Its extension gives a MIME
                // type, and cortexUtils maps that MIME type back to the extension used in a new
                // UUID file name. c_value becomes {content: that name}, and resourcePathByFileName
                // links the name to the local URI so the file can later be found for the upload of
                // the same name.
                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(localJSONURI)
                var mimeType: String? = null
                if (fileExtension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
                }
                val mimeFileExtension = cortexUtils.fileExtensionForMime(mimeType!!)
                // generate uuid fileName
                val uuidFileName = "${UUID.randomUUID()}.$mimeFileExtension"

                val imageFileJson = JsonObject()
                imageFileJson.addProperty("content", uuidFileName)
                stepResponse.add("c_value", imageFileJson)

                //Keep the local path of the image by its upload file name
                resourcePathByFileName[uuidFileName] = localJSONURI
            }

            // The context keys from getAccountStepResponseInfoValues are written into every step
            // response, replacing any same-named keys.
            for ((key, value) in extraStepInfo) {
                stepResponse.addProperty(key, value)
            }

            // The last CompletionStep or ConsentReviewStep in step order decides
            // taskCompletionSucceeded. A ConsentReviewStep without a c_value counts as not accepted.
            if (step is CompletionStep) {
                taskCompletionSucceeded = step.success
            } else if (step is ConsentReviewStep) {
                taskCompletionSucceeded = stepResponse["c_value"]?.asBoolean ?: false
            }

            // Only steps that passed every filter above reach the array, in the task's step order.
            stepResponses.add(stepResponse)
        }

        return stepResponses
    }

    /**
     *Given a task and its result returns the JSON representation of all step responses.
     *The step's resources are collected in [resourcePathByFileName].
     */
    @Synchronized
    private fun getStepsResultsAsJsonResponse(task: Task, taskResult: TaskResult,
                                              extraStepInfo: Map<String, String>,
                                              resourcePathByFileName: MutableMap<String, String>): JsonObject {
        // Reset first so a value left over from a previous task cannot leak into this response.
        // The nested @Synchronized call re-enters the same monitor, since the lock is reentrant.
        taskCompletionSucceeded = false;
        val taskResponse = JsonObject()
        val stepResponses: JsonArray = getStepResponsesAsJsonArray(task, taskResult, extraStepInfo, resourcePathByFileName)

        taskResponse.add("c_step_responses", stepResponses)
        // The completion flag travels as a temporary root key. createPendingResponse removes it
        // and stores it on the PendingResponse, where it later becomes c_success.
        taskResponse.addProperty(TASK_COMPLETED_TAG, taskCompletionSucceeded)
        //Include additional info from extraStepInfo which must merged in the root task response
        for ((key, value) in extraStepInfo) {
            taskResponse.addProperty(key, value);
        }

        return taskResponse
    }

    // Ends a chain in the Completed phase by removing the response from the in-flight list and
    // deleting its persisted copy. Success is announced only when the repository confirms the
    // delete. A false return is reported as FAULT_SEND_RESPONSE_FAIL, and the response is not
    // added to failedResponses.
    private fun informCompletedUploadedResponse(pendingResponse: PendingResponse) {
        uploadingResponses.remove(pendingResponse)
        if (pendingResponseRepository.delete(pendingResponse)) {
            this.notifySendTaskResponseCompleted(pendingResponse.taskId)
        }
        else
        {
            this.notifySendTaskResponseFailed(pendingResponse.taskId, axonUtils.createLegacyAxonFault("FAULT_SEND_RESPONSE_FAIL", null))
        }
    }


    // Replaces the job only when it is cancelled or finished. While it is active, new launches
    // join the uploads already running under it.
    private fun initJob() {
        if (!uploaderJob.isActive) {
            uploaderJob = Job()
        }
    }

    // Records a chain that stopped because the job was cancelled. When the device is offline, the
    // given fault is wrapped as the cause of a kUnknownHost Fault; otherwise the given fault,
    // possibly null, is passed on as it is.
    private fun notifyJobCancellation(pendingResponse: PendingResponse, fault: Fault? = null) {
        Log.d(TAG, "Uploader job cancelled ... stopping upload process.")

        setFailedPendingResponse(pendingResponse, if (!connectivityManager.isConnected()) {
            Fault(
                UserResponseUploader::class.java.name,
                "kUnknownHost",
                "No internet connection",
                "/", null, listOf(fault)
            )
        } else {
            fault
        })
    }

    // The task notifications carry the task id string under c_task, which observers use to tell
    // tasks apart.
    private fun notifyPreparingToSendTaskResponse(taskId: ObjectId) {
        val data = hashMapOf("c_task" to taskId.stringRepresentation())
        notificationCenter.postNotification("kPrepareTaskResponseNotification", data)
    }

    private fun notifySendResponseProgress(taskId: ObjectId, progress: Float)
    {
        // Progress is sent as a string, for example 1f becomes "1.0".
        val data = hashMapOf("c_task" to taskId.stringRepresentation(), "progress" to progress.toString())
        notificationCenter.postNotification("kProgressToTaskResponseNotification", data)
    }

    private fun notifySendTaskResponseCompleted(taskId: ObjectId)
    {
        val data = hashMapOf("c_task" to taskId.stringRepresentation())
        notificationCenter.postNotification("kCompletedResponseToTaskNotification", data)
    }

    // Unlike the other notifications, this one is built with AxonNotification so that it can carry
    // the Fault object along with the task id.
    private fun notifySendTaskResponseFailed(taskId: ObjectId, fault: Fault?)
    {
        Log.d(TAG, "Response upload failed: ${fault?.message}")
        val data = AxonNotification.builder()
                .addFault(fault)
                .addInfo("c_task", taskId.stringRepresentation())
                .build()

        notificationCenter.postNotification("kFailedToSendResponseToTaskNotification", data)
    }

    private fun notifyStartSendingTaskResponse(taskId: ObjectId)
    {
        val data = hashMapOf("c_task" to taskId.stringRepresentation())
        notificationCenter.postNotification("kStartedToSendResponseToTaskNotification", data)
    }

    // Restarts every persisted response from its saved phase. Everything running is cancelled
    // first, so old chains stop and uploadingResponses empties, and then a fresh job is created.
    // The responses are loaded and uploaded on IO one after another in a single coroutine: each
    // uploadPendingResponse runs its whole chain before the next response starts. If the job is
    // cancelled again, the isActive check stops the loop.
    private fun retryPersistedPendingResponses() {
        cancelAllPendingResponseUploads()

        initJob()

        // launch something that will only run on Dispatchers.IO
        launch {
            Log.d(TAG, "Retrying to upload pending responses. Job is active: $isActive")

            val persistedPendingResponses = pendingResponseRepository.loadPersistedPendingResponses()

            Log.d(TAG, "Number of pending uploads : ${persistedPendingResponses.size}")
            for (pendingResponse in persistedPendingResponses)
            {
                // Responses that another coroutine has already listed as uploading since the
                // cancel are skipped, so the same response is not uploaded twice at once.
                if (this.isActive && !uploadingResponses.contains(pendingResponse)) {
                    uploadPendingResponse(pendingResponse)
                }
            }
        }
    }

    // Writes an uploaded PDF into the current user's consent documents folder under its upload
    // file name. The path is returned even if writing failed, and null is returned only when the
    // user has no output directory. Write and close errors are logged, never thrown.
    private fun saveUploadedConsentPdfAndGetPath(fileName: String, pdfByteArray: ByteArray) : String? {
        var consentPdfPath: String? = getConsentDocumentsPathForCurrentUser()

        if (consentPdfPath != null) {
           consentPdfPath += "/$fileName";
            var outputStream: FileOutputStream? = null

            try {
                outputStream = FileOutputStream(consentPdfPath)
                outputStream.write(pdfByteArray)
            }
            catch (ex: FileNotFoundException)   {
                Log.e(TAG, "Unexpected exception while trying to save consent file:", ex)
            }
            catch (ex: IOException) {
                Log.e(TAG, "Unexpected exception while trying to save consent file:", ex)
            }
            finally {
                if (outputStream != null) {
                    try {
                        outputStream.close()
                    } catch (ex: IOException) {
                        Log.e(TAG, "Unexpected exception while closing stream:", ex)
                    }
                }
            }
        }

        return consentPdfPath
    }

    // Moves the in-flight entry to the failed list and posts the failure notification. The entry
    // is found by task id, so the first uploading response of that task is the one moved. If none
    // is uploading, only the notification is posted.
    private fun setFailedPendingResponse(pendingResponse: PendingResponse, fault: Fault?) {
        Log.d(TAG, "Pending response upload failed: ${fault?.message}")
        //Move it to the failed responses
        val persistedPendingResponse = filterPendingResponseForTaskId(pendingResponse.taskId, uploadingResponses)
        persistedPendingResponse?.let {
            failedResponses.add(it)
            uploadingResponses.remove(it)
        }
        this.notifySendTaskResponseFailed(pendingResponse.taskId, fault)
    }

    // Because this function is inline, the lambda's return leaves the calling suspend function (a
    // non-local return). Callers pass { return } so that a cancelled job both records the failure
    // and ends the chain at that point.
    private inline fun whenJobIsNotActive(pendingResponse: PendingResponse, fault: Fault? = null, action: () -> Unit)
    {
        if (!uploaderJob.isActive) {
            notifyJobCancellation(pendingResponse, fault)
            action()
        }
    }

    // Registers one handler for the five task-level notifications this class posts. The per-file
    // progress notification is handled internally and is not included.
    override fun addObserverToAllNotifications(observer: Any?, handler: BroadcastReceiver?) {
        notificationCenter.registerObserver(observer, "kPrepareTaskResponseNotification", handler)
        notificationCenter.registerObserver(observer, "kProgressToTaskResponseNotification", handler)
        notificationCenter.registerObserver(observer, "kStartedToSendResponseToTaskNotification", handler)
        notificationCenter.registerObserver(observer, "kFailedToSendResponseToTaskNotification", handler)
        notificationCenter.registerObserver(observer, "kCompletedResponseToTaskNotification", handler)
    }

    // Builds the consent task's response: the other step responses first, then one consent review
    // response appended last. The root "completed" flag is the consent acceptance. Returns null,
    // and nothing is persisted, when the task has no consent review identifier. The task must be a
    // ConsentTask, or the cast throws.
    suspend fun createConsentResponse(
        task: Task,
        taskResult: TaskResult,
        extraStepInfo: Map<String, String>
    ): PendingResponse? {
        val flattenedResults: ArrayList<StepResult<*>> = flattenResultsRecursively(taskResult.stepsAndResults.values)
        val taskResponse: JsonObject? = getConsentResultsAsJsonResponse(task as ConsentTask, flattenedResults)

        taskResponse?.let { taskResponse ->
            //Include additional info from extraStepInfo which must merged in the root task response
            for ((key, value) in extraStepInfo) {
                taskResponse.addProperty(key, value)
            }

            //The generated consent pdf is stored in the local filesystem and uploaded as the c_file of the consent response.
            val isConsentAccepted = taskResponse["c_value"]?.asBoolean ?: false
            val resources = hashMapOf<String, String>()


            if (isConsentAccepted) {
                val consentFilePath = RSHTMLPDFWriter.getPDFPath(this.context, task.id.stringRepresentation())

                val consentFileName = "${task.id.stringRepresentation()}_${System.currentTimeMillis()}.pdf"

                val cFileJson = JsonObject()
                cFileJson.addProperty("content", consentFileName)
                taskResponse.add("c_file", cFileJson)

                resources[consentFileName] = consentFilePath
            }

            // Get step responses and then add the consent step
            val stepResponses: JsonArray = getStepResponsesAsJsonArray(task, taskResult, extraStepInfo, resources)
            val allResponses = JsonArray();

            //add all responses
            for (stepResponse in stepResponses) {
                allResponses.add(stepResponse)
            }

            //Add consent response
            allResponses.add(taskResponse)

            val taskResponseJson = JsonObject()
            taskResponseJson.add("c_step_responses", allResponses)
            taskResponseJson.addProperty(TASK_COMPLETED_TAG, isConsentAccepted)

            //Include additional info from extraStepInfo which must merged in the root task response
            for ((key, value) in extraStepInfo) {
                taskResponseJson.addProperty(key, value)
            }

            return createPendingResponse(task.id, taskResponseJson, resources)
        }
        return null
    }

    // Turns built JSON into a persisted PendingResponse in the ResponseCreation phase before any
    // network call, so a crash or cancel can resume it. The "completed" key must be present,
    // because its removed value is read as a Boolean. A fresh c_uuid identifies the response. With
    // no resource files, c_completed and c_success are set at once. The body is wrapped as
    // {c_task_response: ...}.
    suspend fun createPendingResponse(taskId: ObjectId, stepsResults: JsonObject, resourcePathByFileName: Map<String, String>): PendingResponse {

        val taskCompleted = stepsResults.remove(TASK_COMPLETED_TAG).asBoolean

        val uuid = UUID.randomUUID()
        stepsResults.addProperty("c_uuid", uuid.toString())

        //If there are no resources mark the response as completed.
        if (resourcePathByFileName.isEmpty())
        {
            stepsResults.addProperty("c_completed", true)
            stepsResults.addProperty("c_success", true)
        }

        val responseContent = JsonObject()
        responseContent.add("c_task_response", stepsResults)

        val persistedResponse = PendingResponse(PendingResponse.UploadPhase.ResponseCreation, uuid, taskId, null, responseContent,
                resourcePathByFileName, null, taskCompleted)

        //Persist the response in the "ResponseCreation" phase.
        pendingResponseRepository.persist(persistedResponse)

        return persistedResponse
    }

    // For non-consent tasks, the completion flag comes from the last CompletionStep or
    // ConsentReviewStep, through getStepsResultsAsJsonResponse.
    suspend fun createSurveyResponse(
        task: Task,
        taskResult: TaskResult,
        extraStepInfo: Map<String, String>
    ): PendingResponse {
        val resources = hashMapOf<String, String>()
        val responseJson: JsonObject = getStepsResultsAsJsonResponse(task, taskResult, extraStepInfo, resources)
        return createPendingResponse(task.id, responseJson, resources)
    }

    // Appends a fixed subfolder name to the current user's output directory and creates it if it
    // is missing. mkdir creates only the last level, so the user directory must already exist.
    // Returns null when there is no output directory.
    override fun getConsentDocumentsPathForCurrentUser(): String? {
        var path: String? = sessionInfo.outputDirectoryForCurrentUser
        if (path != null) {
            path += "/oqwierhqwodhfasd"
            val pathFolder = File(path)

            if (pathFolder != null && !pathFolder.exists()) {
                pathFolder.mkdir()
            }
        }

        return path
    }

    // Both checks match by task id, ignoring case.
    override fun hasFailedResponse(task: Task) = filterPendingResponseForTaskId(task.id, failedResponses) != null

    override fun isUploading(task: Task)  = filterPendingResponseForTaskId(task.id, uploadingResponses) != null

    /**
     * Marks the task response as completed, with the given [success] value.
     */
    suspend fun modifyTaskResponse(taskResponseId: ObjectId, success: Boolean): Result<TaskResponse, Fault> {
        // c_completed is always sent as true; only c_success carries the passed value.
        Log.d(TAG, "Modifying task response, completed = true")
        val body = com.lorvirix.cortex.api.helpers.Body()
        val json = JsonObject()

        //The server will completed again when the resources are uploaded but let's keep it for compatibility
        json.addProperty("c_completed", true)
        json.addProperty("c_success", success)

        body.addProperty(FastBodyProperty(json))

        var axonTaskResponse: TaskResponse

        // Check for current user
        if (apiClient.currentUser == null) {
            // Without a logged-in user, the update goes to the update_public_response route as a
            // PUT. The task response id and the body data are passed, and c_public_user is added
            // when a token exists. With a user, the c_task_responses object is updated directly.
            val route = cortexUtils.routeFromComponents("routes", "update_public_response")
            val taskResponseData = body.apiRepresentation()
            if (!sessionInfo.publicUserToken.isNullOrEmpty()) {
                taskResponseData.addProperty("c_public_user", sessionInfo.publicUserToken)
            }

            val parameters = JsonObject()
            parameters.addProperty("c_task_response", taskResponseId.stringRepresentation())
            parameters.add("taskResponseData", taskResponseData)

            val response = apiClient.put(route, null, parameters)

            // JsonParseException from reading the PUT response is turned into a fault Result
            // instead of being thrown.
            return try {
                if (response.fault != null) {
                    Result(null, response.fault)
                }
                else {
                    // Data is expected to be present whenever the fault is null.
                    axonTaskResponse = objectsFactory.createTaskResponse(axonUtils.getObjectInstanceFromResponseBody(response.data!!))
                    Result(axonTaskResponse)
                }
            } catch (e: JsonParseException) {
                Result(null, e.fault)
            }
        } else {
            val response = apiClient.updateObject("c_task_responses", taskResponseId, body)

            return if (response.fault != null) {
                Result(null, response.fault)
            } else {
                axonTaskResponse = objectsFactory.createTaskResponse(response.data!!)
                Result(axonTaskResponse)
            }
        }
    }

    /**
     * Signs up a user with the account fields mapped from the task results.
     */
    suspend fun registerAccount(fieldNamesToValues: Map<String, String>): Result<Account, Fault> {
        // Account fields are read by fixed keys, the same names used as c_account_map targets. The
        // first and last name use the nested paths built by APIPathFactory.
        val firstName = fieldNamesToValues[APIPathFactory.createPathWithComponents("name", "first")]
        val lastName = fieldNamesToValues[APIPathFactory.createPathWithComponents("name", "last")]
        val email = fieldNamesToValues["email"]
        // The number is formatted for the device's country. If formatting returns null, the raw
        // value is used, and a missing number becomes "", which signUp then omits.
        val mobile = fieldNamesToValues["mobile"]?.let { PhoneNumberUtils.formatNumber(it, Locale.getDefault().country) ?: it } ?: ""
        val password = fieldNamesToValues["password"]
        var dob: Date? = null

        try {
            val strDOB = fieldNamesToValues["dob"]
            strDOB?.let {
                // If the date of birth cannot be parsed, the error is logged and dob stays null,
                // so the account is registered without it.
                dob = axonUtils.dateFromString(strDOB, true)
            }
        } catch (e: ParseException) {
            Log.e(TAG, "Unexpected exception while parsing DOB:", e)
        }

        var gender = fieldNamesToValues["gender"]

        if (!gender.isNullOrEmpty()) {
            // Round-tripping through Gender normalises the user's text into the form the API
            // expects.
            gender = Gender.stringFromGender(Gender.genderFromString(gender), false)
        }

        val roleName = fieldNamesToValues["role"]
        val token = fieldNamesToValues["token"]

        var thumbFile: File? = null
        var thumbImage: Bitmap? = null

        // The image field holds a local file path. It is decoded only when the file exists, and
        // otherwise no image is sent.
        fieldNamesToValues["image"]?.let{

            thumbFile = File(it)
            thumbFile?.let {
                if (it.exists()) {
                    thumbImage = BitmapFactory.decodeFile(thumbFile!!.absolutePath);
                }
            }
        }

        //Custom account fields are the ones prefixed with c_
        val customAccountFields = hashMapOf<String, String?>()
        // Custom account fields are every c_ key except c_task, which travels at the top level of
        // the registration body instead.
        for (customFieldName in fieldNamesToValues.keys) {
            if (customFieldName.startsWith("c_") && customFieldName != "c_task") {
                customAccountFields[customFieldName] = fieldNamesToValues[customFieldName]
            }
        }

        val publicUserToken = sessionInfo.publicUserToken
        val taskId = fieldNamesToValues["c_task"]

        // Registration needs a public user token. Without one, FAULT_PUBLIC_USER_REQUIRED is
        // returned and no request is made.
        if (!publicUserToken.isNullOrEmpty()) {
            return signUp(ObjectId(publicUserToken), token, firstName!!, lastName!!, email!!, mobile, password!!, taskId,
                    gender, dob, roleName, thumbImage, customAccountFields)
        }
        else {
            return Result(fault = axonUtils.createLegacyAxonFault("FAULT_PUBLIC_USER_REQUIRED"))
        }
    }

    // Resumes a failed response from the phase it had reached, since that phase was persisted. The
    // response is removed from failedResponses inside the coroutine, before uploadPendingResponse
    // re-adds it to the uploading list.
    override fun retrySendingResponse(task: Task) {
        filterPendingResponseForTaskId(task.id, failedResponses)?.let {
            initJob()
            launch {
                failedResponses.remove(it)
                uploadPendingResponse(it)
            }
        }
    }

    // When nothing is uploading, persisted responses are retried first. That call cancels and
    // recreates the job, so the launch that follows attaches to the new job and runs alongside the
    // retry coroutine. Non-authentication tasks require a configured study.
    override fun sendResponse(task: Task, taskResult: TaskResult) {
        initJob()

        //If upload responses list is empty, let's try to retry from the persisted uploaded responses.
        if (uploadingResponses.isEmpty()) {
            retryPersistedPendingResponses()
        }

        launch {
            notifyPreparingToSendTaskResponse(task.id)

            if (task is AuthenticationTask) {
                sendResponseForAuthenticationTask(task, taskResult)
            } else {
                sendResponseForNormalTask(sessionInfo.study!!.id, task, taskResult)
            }
        }
    }

    // Registration does not go through PendingResponse, so nothing is persisted. A failed
    // registration is only announced and is never retried by the persisted-retry paths.
    suspend fun sendResponseForAuthenticationTask(task: Task, taskResult: TaskResult) {
        notifyStartSendingTaskResponse(task.id)

        //Find the steps mapped to account fields
        val mappedAccountIdsToSteps = getMappedAccountIdsToSteps(task)

        val flattenedResults = flattenResultsRecursively(taskResult.getStepsAndResults().values)

        val fieldNamesToValues = fieldNamesToValues(mappedAccountIdsToSteps, flattenedResults)

        // c_task is added after mapping, so it replaces any mapped value of the same name.
        // registerAccount then sends it at the top level of the body.
        fieldNamesToValues["c_task"] = task.id.stringRepresentation()

        sessionInfo.invitationToken?.let {
            fieldNamesToValues["invitationToken"] = it
        }

        val result = registerAccount(fieldNamesToValues)

        if (result.fault != null) {
            notifySendTaskResponseFailed(task.id, result.fault)
        } else {
            notifySendTaskResponseCompleted(task.id)
        }
    }

    // Builds the response for a consent or ordinary task and starts its upload chain. The context
    // keys are computed once and shared by every step response and the root.
    suspend fun sendResponseForNormalTask(
            studyId: ObjectId,
            task: Task,
            taskResult: TaskResult
    ) {
        var pendingResponse: PendingResponse?

        val extraStepInfo  = getAccountStepResponseInfoValues(studyId, task.id)

        if (task is ConsentTask) {

            pendingResponse = createConsentResponse(task, taskResult, extraStepInfo)

            // A null consent response, meaning there is no review identifier, uploads nothing, and
            // no further notification follows the prepare notification.
            pendingResponse?.let {
                uploadPendingResponse(it);
            }

            return;
        }
        else {
            pendingResponse = createSurveyResponse(task, taskResult, extraStepInfo)
            uploadPendingResponse(pendingResponse)
        }
    }

    /**
     * Marks the task response as completed on the server and then moves the pending response to the Completed phase.
     */
    suspend fun setCompletedPendingResponse(pendingResponse: PendingResponse) {
        // Runs in the MarkComplete phase, after every file has been uploaded. The response was
        // persisted in that phase just before this call, so a failure here only repeats this step
        // on the next retry. It depends on taskResponseId, which uploadContent set.
        Log.d(TAG, "Response upload completed: $pendingResponse")

        notifySendResponseProgress(pendingResponse.taskId, 1f)
        val modificationResult =
                modifyTaskResponse(pendingResponse.taskResponseId!!, pendingResponse.taskCompletionSucceeded)

        // Check for success or failure
        if (modificationResult.data != null) {
            Log.d(TAG, "Task response was successfully modified.")
            //Let's set the pending response as completed and retry to upload it.
            pendingResponse.setPhase(PendingResponse.UploadPhase.Completed)
            // Re-entering with Completed deletes the persisted copy and announces success.
            uploadPendingResponse(pendingResponse)
        } else {
            Log.d(TAG, "Task response modification failed: ${modificationResult.fault?.message}")
            setFailedPendingResponse(pendingResponse, modificationResult.fault)
        }
    }


    /**
     * Signs up a user.
     * @param publicUserId The unique id of the public user, used as a reference
     */
    suspend fun signUp(
            publicUserId: ObjectId,
            token: String?,
            firstName: String,
            lastName: String,
            email: String,
            mobile: String,
            password: String,
            taskId: String?,
            gender: String?,
            dob: Date?,
            role: String?,
            thumbImage: Bitmap?,
            customAccountFields: Map<String, *>?
    ): Result<Account, Fault> {
        // Returns FAULT_INCOMPLETE_PARAMS without a request when any required field is empty.
        if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return Result(null, axonUtils.createLegacyAxonFault("FAULT_INCOMPLETE_PARAMS"))
        }

        val name = JsonObject()
        name.addProperty("first", firstName)
        name.addProperty("last", lastName)

        val accountJSON = JsonObject()
        accountJSON.add("name", name)
        accountJSON.addProperty("password", password)
        accountJSON.addProperty("email", email)

        gender?.let {
            if (gender.isNotEmpty()) {
            accountJSON.addProperty("gender", gender)
            }
        }

        if (mobile.isNotEmpty()) {
            accountJSON.addProperty("mobile", mobile)
        }

        dob?.let {
            try {
                // The date of birth is sent as a YYYY_MM_DD string. If formatting fails, the error
                // is logged and the field is left out.
                accountJSON.addProperty("dob", cortexParser.stringFromDate(dob, DateParseFormat.YYYY_MM_DD))
            } catch (e: ParseException) {
                Log.e(TAG, "Unexpected exception while parsing DOB to string:", e)
            }
        }

        role?.let {
            accountJSON.addProperty("role", role)
        }

        token?.let {
            accountJSON.addProperty("token", token)
        }

        val locationJSON = JsonObject()
        // The device model names the login location, and singleUse false asks for a reusable
        // location.
        locationJSON.addProperty("locationName", Build.MODEL)
        locationJSON.addProperty("singleUse", false)
        accountJSON.add("location", locationJSON)

        // A non-empty invitation token from apiClient replaces any token set above, since
        // addProperty overwrites the key.
        apiClient.invitationToken?.let {
            if (it.isNotEmpty()) {
                accountJSON.addProperty("token", apiClient.invitationToken)

                // Don't send this again, it will fail the registration
                apiClient.invitationToken = null
            }
        }


        thumbImage?.let {
            val imageJSON = JsonObject()
            // The "image.jpg" name reserves an upload slot for the account image. The same name is
            // used to find that slot after login.
            imageJSON.addProperty("content", "image.jpg")
            accountJSON.add("image", imageJSON)
        }

        customAccountFields?.let{
            // serializeNulls makes null custom values go out as JSON null instead of being
            // dropped. These fields are added last, so they replace standard keys that have the
            // same name.
            cf -> val gson = GsonBuilder().serializeNulls().create()
            cf.entries.forEach { entry -> accountJSON.add(entry.key, gson.toJsonTree(entry.value)) }
        }

        // add post parameters
        val body = JsonObject()
        body.add("account", accountJSON)
        body.addProperty("c_public_user", publicUserId.stringRepresentation())

        taskId?.let {
            body.addProperty("c_task", taskId)
        }

        val registerTaskResponse = apiClient.post(cortexUtils.routeFromComponents("routes", "research_register"), null, body)

        if (registerTaskResponse.fault != null) {
            return Result(fault = registerTaskResponse.fault)
        } else {
            try {
                val registerResponseJson = axonUtils.getJSonObjectFromResponseBody(registerTaskResponse.data)

                // The group from the registration response becomes the session's current group,
                // which getAccountStepResponseInfoValues later sends as c_group.
                val groupJSon = registerResponseJson?.getAsJsonObject("data")?.getAsJsonObject("c_group")
                if (groupJSon != null) {
                    sessionInfo.currentGroupId = groupJSon.get("_id").asString
                }

                //Log in after signing up and upload the thumb image.
                val loginTaskResponse = apiClient.login(email, password, null, false)
                if (loginTaskResponse.fault != null) {
                    return Result(null, loginTaskResponse.fault)
                } else {
                    val account = apiClient.currentUser
                    val image: FilePropertyValue? = account?.image

                    // The image is uploaded only when one was decoded and the logged-in account
                    // exposes an image property. It is compressed as JPEG at quality 90, and the
                    // result of the upload is not checked.
                    if (thumbImage != null && image != null) {
                        val facetUploadFile: FileUpload = image.getUploadForFile("image.jpg")
                        val outputStream = ByteArrayOutputStream()

                        thumbImage.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)

                        apiClient.uploadData(outputStream.toByteArray(), facetUploadFile)

                        // Cache the image
                        val accountTaskResponse = apiClient.currentUser
                        val accountImage = accountTaskResponse?.image
                        accountImage?.let {
                            val facet: Facet? = accountImage.getFacet(facetUploadFile.name)
                            facet?.let {
                                // The facet matching the upload name caches the bitmap locally,
                                // and the completion callback is empty.
                                it.cacheImage(thumbImage, Bitmap.CompressFormat.JPEG) {}
                            }
                        }
                    }
                }
                // Returns the login result data, so a registration that succeeded but whose login
                // failed still reports the login fault.
                return Result(loginTaskResponse.data)
            } catch (e: JsonParseException) {
                return Result(null, e.fault)
            }
        }
    }

    // Runs the ResponseCreation phase by posting the stored content to create_task_response. A
    // fault leaves the response failed and still persisted in this phase. On success, the returned
    // _id is stored and persisted, and the server's step responses supply the file upload slots. A
    // missing body, _id or step list fails the response with FAULT_PARSE_ERROR.
    suspend fun uploadContent(pendingResponse: PendingResponse) {
        // Stops here, after recording the failure, if uploads were cancelled before the request.
        whenJobIsNotActive(pendingResponse) { return }
        Log.d(TAG, "Pending Response > Send Content $pendingResponse")

        val contentCreationTaskResponse = apiClient.post(
                cortexUtils.routeFromComponents("routes", "create_task_response"), null,
                pendingResponse.content
        )

        if (contentCreationTaskResponse.fault != null) {
            setFailedPendingResponse(pendingResponse, contentCreationTaskResponse.fault)
        } else {
            val responseData = cortexParser.parseOkHttpResponse(contentCreationTaskResponse.data)
            var uploadResourceNeeded = responseData != null

            val taskResponseId = responseData?.get("_id")?.asString
            if (taskResponseId != null) {
                pendingResponse.taskResponseId = ObjectId(taskResponseId)
                pendingResponseRepository.persist(pendingResponse)
            } else {
                uploadResourceNeeded = false
            }

            val stepData = if (responseData != null && responseData.has("c_step_responses")) {
                responseData.getAsJsonObject("c_step_responses")
            } else {
                null
            }
            val stepResponses: JsonArray? = stepData?.getAsJsonArray("data")

            if (stepResponses != null) {
                    val fileUploadsByStep = getFileUploadsByStep(stepResponses)
                    //Collect the file uploads of the created step responses.
                    val fileUploads = arrayListOf<FileUpload>()
                    // Only the upload slots are kept; the step ids that keyed them are not needed
                    // later.
                    if (!fileUploadsByStep.isEmpty()) {

                        for ((_, value) in fileUploadsByStep) {
                            fileUploads.add(value)
                        }
                    }

                    pendingResponse.setFileUploads(fileUploads)
                    pendingResponseRepository.persist(pendingResponse)
                }
            else{
                uploadResourceNeeded = false
            }

            // With pending uploads the chain moves to FileUploads. Otherwise it jumps straight to
            // Completed and skips MarkComplete, which matches the c_completed flag that
            // createPendingResponse sets when there are no resources.
            if (uploadResourceNeeded) {
                if (pendingResponse.hasPendingFileUploads()) {
                    pendingResponse.setPhase(PendingResponse.UploadPhase.FileUploads)
                } else {
                    pendingResponse.setPhase(PendingResponse.UploadPhase.Completed)
                }
                uploadPendingResponse(pendingResponse)
            } else {
                setFailedPendingResponse(pendingResponse, axonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR"))
            }
        }
    }

    // Every upload in the list counts as either uploaded or failed. A file whose local data cannot
    // be read fails the whole response at once.
    suspend fun uploadFiles(pendingResponse: PendingResponse) {
        // Uploads require fileUploads to have been set by uploadContent.
        whenJobIsNotActive(pendingResponse) { return }
        Log.d(TAG, "Pending Response > Send File Uploads $pendingResponse")
        val fileUploads : List<FileUpload> = pendingResponse.fileUploads!!
        val fileUploadsCount = fileUploads.count()
        val failedUploads = arrayListOf<FileUpload>()
        val uploads = arrayListOf<FileUpload>()

        // Files are processed one at a time in order, over a copy of the list.
        for (fileUpload in fileUploads.toTypedArray()) {
            Log.d(TAG, "Uploading File ${fileUpload.fileName}")
            // If the local data for a file is missing, the whole response fails at once, and none
            // of the remaining files are tried.
            val data = pendingResponse.getFile(axonUtils, fileUpload.fileName) ?: run {
                setFailedPendingResponse(pendingResponse, axonUtils.createLegacyAxonFault("FAULT_SEND_RESPONSE_FAIL", null))
                return
            }

            val uploadFileTaskResponse = apiClient.uploadData(data, fileUpload)
            Log.d(TAG, "Uploading File ${fileUpload.fileName} fault? ${uploadFileTaskResponse.fault?.code} ")

            // Only a data value of true counts as a successful upload.
            if (uploadFileTaskResponse.data == true) {
                val fileName = fileUpload.fileName

                // An uploaded PDF, which is the consent document, is also kept in the user's
                // consent folder.
                if (MimeTypeMap.getFileExtensionFromUrl(fileName).equals("pdf", true)) {
                    saveUploadedConsentPdfAndGetPath(fileName, data)
                }

                uploads.add(fileUpload)
                // The response is persisted after each successful file.
                pendingResponseRepository.persist(pendingResponse)
            } else {
                failedUploads.add(fileUpload);
            }

            val allFilesProcessedCount = failedUploads.size + uploads.size;

            //Once all files were processed, move the response to its next phase.
            if (allFilesProcessedCount == fileUploadsCount) {
                // The decision uses the current, last file's fault. For example, with three files
                // where two succeed and the third gets a 403, the response is created again from
                // scratch. A different fault marks it failed, and a failure without any fault also
                // recreates it.
                if (failedUploads.isEmpty()) {
                    //Let's move to the last phase, marking the task response as completed.
                    pendingResponse.setPhase(PendingResponse.UploadPhase.MarkComplete)
                    uploadPendingResponse(pendingResponse)
                }
                else if (uploadFileTaskResponse.fault != null) {
                    //If the error is 403, let's create the response again.
                    if (uploadFileTaskResponse.fault?.code == "403") {
                        pendingResponse.setPhase(PendingResponse.UploadPhase.ResponseCreation)
                        uploadPendingResponse(pendingResponse)
                    }
                    else {
                        //Will otherwise consider this response as failed.
                        setFailedPendingResponse(pendingResponse, uploadFileTaskResponse.fault)
                    }
                }
                else {
                    //Other uploads failed, let's create the response again.
                    pendingResponse.setPhase(PendingResponse.UploadPhase.ResponseCreation)
                    uploadPendingResponse(pendingResponse)
                }
            }

            // After each file, a cancelled job records the failure with this file's fault and ends
            // the chain.
            whenJobIsNotActive(pendingResponse, uploadFileTaskResponse.fault) { return }
        }

        //Some uploads failed, let's retry again to process the response.
        if (failedUploads.isNotEmpty() && failedUploads.size + uploads.size < fileUploadsCount && connectivityManager.isConnected()) {
            Log.d(TAG, ">>> Couldn't upload all files, retrying ...")
            uploadPendingResponse(pendingResponse)
        }
    }

    // Central dispatcher for the phase chain. It persists the response, removes it from the failed
    // list, and adds it to the in-flight list, announcing the start only the first time. The
    // handler for the current phase sets the next phase and calls back here. A full run goes
    // ResponseCreation, then FileUploads, then MarkComplete, then Completed.
    suspend fun uploadPendingResponse(pendingResponse: PendingResponse) {
        //Persist pending response on each call
        pendingResponseRepository.persist(pendingResponse)

        //No mather in which phase it is, let's remove it from the failed responses
        failedResponses.remove(pendingResponse)

        if (!uploadingResponses.contains(pendingResponse)) {
            uploadingResponses.add(pendingResponse)
            notifyStartSendingTaskResponse(pendingResponse.taskId)
        }

        when (pendingResponse.uploadPhase) {
            // Request will go to the create_task_response endpoint, using the apiClient.post() method.
            PendingResponse.UploadPhase.ResponseCreation -> uploadContent(pendingResponse)

            // The api will use the apiClient.uploadData() method, and upload the individual blobs of data.
            PendingResponse.UploadPhase.FileUploads -> uploadFiles(pendingResponse)

            // At this point all files were successfully loaded, so the last operation is to mark the
            // task response as completed, in other words success.
            PendingResponse.UploadPhase.MarkComplete -> setCompletedPendingResponse(pendingResponse)

            // Remove the response from the list, and save the list of managed responses. Make sure to retain only un-uploaded data
            PendingResponse.UploadPhase.Completed -> informCompletedUploadedResponse(pendingResponse)
        }
    }

    /*
     * Utility to parse AxonObjects in order to support editing using Axon derivatives so as to
     * introduce new params
     * */
    inner class ResponseObjectFactory: AxonObjectFactory() {
        /**
         * Both overrides only delegate to AxonObjectFactory. createStep throws
         * InstanceObjectTypeNotFoundException for unmapped object types, and the callers in this
         * class catch it and skip the step.
         */
        @Throws(InstanceObjectTypeNotFoundException::class)
        override fun createStep(instance: ObjectInstance): Step {
            return super.createStep(instance)
        }

        /**
         * Used to read the updated task response returned by modifyTaskResponse.
         */
        override fun createTaskResponse(instance: ObjectInstance): TaskResponse {
            return super.createTaskResponse(instance)
        }
    }


    /**
     * Utility to override StepResults from Axon specific types and properties
     */
    inner class RSResultConverter: RSResponseConverter() {
        /**
         * Delegates unchanged. The returned JSON carries the step's value keys, such as c_value,
         * which both the account mapping and the step responses read.
         */
        override fun getValueFromRSResultStep(stepType: StepType, result: StepResult<*>): JsonObject  {
            return super.getValueFromRSResultStep(stepType, result)
        }
    }
}
