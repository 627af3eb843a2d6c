/*
 * Gathers the files that task steps refer to and saves them into a local folder, giving a result
 * for each file. download fetches public tasks when apiClient has no current user and group tasks
 * otherwise. It then collects Facets from each task's steps through getStepsFilesFromTasks and
 * filesFromStep. downloadFiles fetches each Facet on the IO dispatcher, by plain HTTP when it has
 * a url and through apiClient by path when it does not. Each file becomes a (filename, fault) pair
 * whose fault is null on success, so one bad file does not stop the rest; only a failed task fetch
 * fails the whole call.
 */
package com.lorvirix.axon.managers.assets

import android.graphics.BitmapFactory
import android.util.Log

import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.managers.task.FetchResponse
import com.lorvirix.axon.managers.task.FetchTasksResponse
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.model.AxonResponse
import com.lorvirix.axon.model.step.ConsentSectionStep
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.model.step.InstructionStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.step.WebViewStep
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Facet

import java.io.File
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class AxonAssetDownloader(val apiClient: ApiClient,
                          val taskManager: UserTaskManager,
                          val httpClient: OkHttpClient,
                          val axonUtils: AxonUtils2,
                          val outputPath: String):AssetDownloader {

    /**
     * ImageChoice and WebView steps give all of their files. Instruction, ImageCapture and
     * ConsentSection steps give at most one file, and a null facet gives an empty list. Every
     * other type, BarcodeScanner included, reaches the else branch and gives an empty list.
     */
    private fun filesFromStep(step: Step): List<Facet>{
        val facet: Facet?
        val files = arrayListOf<Facet>()
        if (step.type == StepType.Instruction) {
            step as InstructionStep
            facet = step.file

        } else if (step.type == StepType.ImageChoice) {
            step as ImageChoiceStep
            files.addAll(step.files)
            return files

        } else if (step.type == StepType.ImageCapture) {
            step as ImageCaptureStep
            facet = step.templateFile
        } else if (step.type == StepType.ConsentSection) {
            step as ConsentSectionStep
            facet = step.file
        } else {
            var webViewFiles = listOf<Facet>()
            if(step.type == StepType.WebView){
                step as WebViewStep
                webViewFiles = step.files
            }
            files.addAll(webViewFiles)
            return files
        }
        if (facet != null) {
            files.add(facet)
        }
        return files
    }

    /**
     * Only steps whose c_type maps to an entry of assetSteps are built into Step objects. A step
     * the factory cannot build only has its stack trace printed, and its files are left out.
     * Facets shared by several steps are not deduplicated.
     */
    private fun getStepsFilesFromTasks(tasks: List<Task>): List<Facet>{
        val stepObjectFactory = StepObjectFactory()
        val stepsFiles = arrayListOf<Facet>()
        val assetSteps = listOf(
                StepType.ImageChoice, StepType.Instruction, StepType.ImageCapture,
                StepType.ConsentSection, StepType.BarcodeScanner, StepType.WebView
        )
        for(task in tasks){
            val stepsForTask = task.getSteps()
            for(stepRef in stepsForTask){
                val stepObj = stepRef.expandedObjectReference
                val type = stepObj.stringValueWithPropertyName("c_type")
                if(StepType.getStepTypeFromString(type) in assetSteps) {
                    try {
                        val step = stepObjectFactory.createStep(stepObj)
                        stepsFiles.addAll(filesFromStep(step))
                    } catch(e: InstanceObjectTypeNotFoundException){
                        e.printStackTrace()
                    }
                }
            }
        }
        return stepsFiles
    }

    /**
     * Both paths are made canonical, which resolves ".." and symlinks before comparing. The base
     * gets a trailing separator, so /data/out does not accept /data/outside/x. For example, folder
     * /data/out with name ../x resolves to /data/x, which fails the prefix test. An IOException
     * also counts as outside.
     */
    private fun isInsideFolder(folder: String, name: String): Boolean {
        return try {
            val basePath = File(folder).canonicalPath
            val targetPath = File(File(basePath), name).canonicalPath
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            targetPath.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * The call runs synchronously and blocks. The returned stream is left open, and the caller has
     * to close it. Any exception, including a non-2xx status or a missing body, becomes
     * FAULT_DOWNLOAD_FAILED and the cause is dropped.
     */
    private fun downloadFileFromUrl(url: String): AxonResponse<InputStream> {
        val request = Request.Builder().url(url).build()

        var axonResponse: AxonResponse<InputStream>
        try {
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Unexpected HTTP status " + response.code)
            }
            val inputStream: InputStream = response.body!!.byteStream()
            axonResponse = AxonResponse(data = inputStream)
        } catch (e: Exception) {
            axonResponse = AxonResponse(fault = axonUtils.createLegacyAxonFault("FAULT_DOWNLOAD_FAILED"))
        }
        return axonResponse
    }

    override suspend fun download(): AxonResponse<List<Pair<String, Fault?>>> {
        val tasks: FetchResponse<FetchTasksResponse, Fault>
        // Without a signed-in user only the public tasks are available
        if (apiClient.currentUser == null) {
            tasks = taskManager.fetchPublicInformation()
        } else {
            tasks = taskManager.fetchGroupTasks()
        }
        // A failed fetch returns its own fault and nothing is downloaded; this null check also
        // lets tasks.data be used as non-null below.
        if(tasks.data == null)
            return AxonResponse(fault = tasks.fault)
        val tasksResponse : FetchTasksResponse = tasks.data
        val stepFiles: List<Facet> = getStepsFilesFromTasks(tasksResponse.tasks)

        return downloadFiles(stepFiles, outputPath)
    }

    suspend fun downloadFiles(files: List<Facet>, downloadPath: String): AxonResponse<List<Pair<String, Fault?>>> {
        // Runs on Dispatchers.IO because both the HTTP call and the file writes block. The result
        // keeps input order, with one pair per facet.
        return withContext(Dispatchers.IO) {
            val downloadedFiles = arrayListOf<Pair<String, Fault?>>()
            for (file in files) {
                var fileName = file.filename
                // Names that would resolve outside downloadPath are rejected before any network
                // call and reported as a save error.
                if (!isInsideFolder(downloadPath, fileName)) {
                    downloadedFiles.add(Pair(file.filename, axonUtils.createLegacyAxonFault("FAULT_FILE_SAVE_ERROR")))
                    continue
                }
                // A file already on disk counts as success and is not downloaded again, so its
                // content is never refreshed here.
                val isFileAvailable = axonUtils.fileExists(downloadPath, fileName)
                if (isFileAvailable) {
                    downloadedFiles.add(Pair(file.filename, null))
                    continue
                }
                val axonResponse: AxonResponse<InputStream>
                // url wins over path; path is used only when url is null.
                if (file.url != null) {
                    axonResponse = downloadFileFromUrl(file.url!!)
                } else {
                    val apiResponse = apiClient.downloadFileAtPath(file.path)
                    axonResponse = AxonResponse(apiResponse.data, apiResponse.fault)
                }
                // The specific fault from either source is replaced by the generic
                // FAULT_DOWNLOAD_FAILED.
                if (axonResponse.data == null) {
                    downloadedFiles.add(Pair(file.filename, axonUtils.createLegacyAxonFault("FAULT_DOWNLOAD_FAILED")))
                    continue
                }
                try {
                    val inputStream = axonResponse.data!!
                    val fileMime = file.mime
                    // Files whose mime type starts with "image" are decoded and re-saved as a
                    // bitmap, and other types are copied from the stream as is.
                    // BitmapFactory.decodeStream returns null when it cannot decode the data.
                    if (fileMime.startsWith("image")) {
                        val bitmap = BitmapFactory.decodeStream(inputStream)
                        axonUtils.saveBitmapFile(downloadPath, fileName, bitmap)
                    } else {
                        axonUtils.saveInputStreamAsFile(fileName, inputStream, downloadPath)
                    }
                    downloadedFiles.add(Pair(file.filename, null))
                } catch (e: Exception) {
                    Log.d(TAG, "Failed downloading file " + file.filename + " : " + e.message)
                    downloadedFiles.add(Pair(file.filename, axonUtils.createLegacyAxonFault("FAULT_FILE_SAVE_ERROR")))
                } finally {
                    // Closes the stream on both success and failure. runCatching swallows any
                    // error from close, so it cannot change the result already recorded.
                    runCatching { axonResponse.data?.close() }
                }
            }
            AxonResponse(data = downloadedFiles)
        }
    }

    companion object{
        const val TAG = "AxonAssetDownloader"
    }
}
