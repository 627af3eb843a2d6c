/*
 * Task-loading contract in which the suspending fetches return a FetchResponse of data or Fault,
 * downloadPublicInformation reports through a callback instead, and a getter/setter pair holds the
 * flag for non-succeeded eligibility and consent tasks.
 */
package com.lorvirix.axon.managers.task

import com.lorvirix.axon.callbacks.GroupTasksFlowRulesCallback
import com.lorvirix.cortex.model.Fault

interface UserTaskManager {
    fun includesNonSucceededEligibilityAndConsentTasksInResults(): Boolean

    fun setIncludeNonSucceededEligibilityAndConsentTasksInResults(value: Boolean)

    fun downloadPublicInformation(callback: GroupTasksFlowRulesCallback)

    suspend fun fetchPublicInformation(): FetchResponse<FetchTasksResponse, Fault>

    suspend fun fetchGroupTasks(): FetchResponse<FetchTasksResponse, Fault>

    suspend fun fetchTasks(): FetchResponse<TasksResult, Fault>
}
