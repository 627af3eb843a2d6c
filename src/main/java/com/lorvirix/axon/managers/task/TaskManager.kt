/*
 * Decides which study tasks the signed-in account or public participant may take now: it downloads
 * task assignments, narrows them through successive filters and marks each surviving task ready or
 * not ready. fetchTasks picks the entity, which is either the current account or the public user
 * token. It loads assignments through fetchGroupTasks or fetchPublicInformation. It then runs
 * basic filtering (steps, uploads, date window), dependency filtering and schedule filtering, and
 * finally marks completion and schedules notifications. The stages share entityId,
 * entityRequiresPublicAccess and groupId, which fetchTasks sets first. listTaskResponsesInfo
 * requires the entity id, so response queries depend on fetchTasks having assigned it, and task
 * state is changed in place on the Task objects as they pass through.
 */
package com.lorvirix.axon.managers.task

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.callbacks.GroupTasksFlowRulesCallback
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.model.group.Group
import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.group.TaskAssignment.FlowRule
import com.lorvirix.axon.model.group.TaskAssignment.FlowRuleType
import com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType
import com.lorvirix.axon.model.task.ConsentTask
import com.lorvirix.axon.model.task.EligibilityTask
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskState
import com.lorvirix.axon.model.task.active.ActiveTask
import com.lorvirix.axon.response.TaskResponse
import com.lorvirix.axon.utils.AxonAssert
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.JsonParseException
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.model.primitives.Reference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Also acts as a CoroutineScope so downloadPublicInformation can launch its own work; the suspend
 * methods run in the caller's coroutines and read the entity fields that fetchTasks writes.
 */
internal class TaskManager(private val sessionInfo: AxonSessionInfo,
                             private val apiClient: ApiClient,
                             private val responseUploader: ResponseUploader,
                             private val userTaskNotificator: UserNotificationManager,
                             private val cortexUtils: CortexUtils,
                             private val cortexParser: CortexParser,
                             private val objectFactory: AxonObjectFactory,
                             val axonUtils2: AxonUtils2
): UserTaskManager, CoroutineScope {

    /**
     * Parent of every coroutine started through launch in this scope; coroutineContext pairs it
     * with Dispatchers.IO on each read, so launched work runs on IO threads.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * True when tasks are fetched for a public user token rather than a signed-in account; it
     * selects the task-response route, the match field (c_public_user versus c_account) and
     * whether fetchTaskResponses adds a c_public_user where clause.
     */
    private var entityRequiresPublicAccess: Boolean = false
    /**
     * Id of the account, or the public user token wrapped as an ObjectId, set by fetchTasks;
     * listTaskResponsesInfo requires it to be non-null.
     */
    private var entityId: ObjectId? = null
    /**
     * Group taken from the filtered assignments, set by fetchTasks after basic filtering; when
     * non-null it adds a c_group match to response queries. It is left as it was when basic
     * filtering leaves no tasks.
     */
    private var groupId: ObjectId? = null


    /**
     * When true, an eligibility or consent task whose latest completed response did not succeed
     * stays available whatever its schedule says.
     */
    private var includeNonSucceededEligibilityAndConsentTasksInResults: Boolean = false
    override fun includesNonSucceededEligibilityAndConsentTasksInResults(): Boolean {
        return includeNonSucceededEligibilityAndConsentTasksInResults
    }

    override fun setIncludeNonSucceededEligibilityAndConsentTasksInResults(value: Boolean) {
        includeNonSucceededEligibilityAndConsentTasksInResults = value
    }

    /**
     * Returns the element that TaskResponse.ByDateComparator orders last: the list is sorted in
     * place, reversed, and its head taken. The caller's list is reordered, so callers pass a list
     * built just for this call. Empty input gives null.
     */
    private fun getLastUpdatedTaskResponse(responses: MutableList<TaskResponse>): TaskResponse? {
        if (responses.isEmpty()) {
            return null
        }

        responses.sortWith(TaskResponse.ByDateComparator())
        responses.reverse()
        return responses[0]
    }

    /**
     * Builds one Task per assignment from its expanded task reference, in assignment order.
     * Assignments whose task type the factory does not recognize are skipped after printing the
     * stack trace, so the result can be shorter than the input; any other exception propagates.
     */
    private fun getTasksFromRules(flowRules: List<TaskAssignment>): MutableList<Task> {
        val tasks = mutableListOf<Task>()
        for (rule in flowRules) {
            try {
                val taskInstance = rule.task.expandedObjectReference
                val task = objectFactory.createTask(taskInstance)
                tasks.add(task)
            } catch (ex: InstanceObjectTypeNotFoundException) {
                ex.printStackTrace()
            }

        }
        return tasks
    }

    /**
     * Maps a task id string to its assignment, keeping only assignments whose task is in tasks.
     * Ids are compared as exact strings, unlike the case-insensitive matches used for responses.
     * When two assignments name the same task, the later one in rules overwrites the earlier.
     * Either list being null or empty gives an empty map.
     */
    private fun getRulesByTaskId(tasks: List<Task>?, rules: List<TaskAssignment>?): MutableMap<String, TaskAssignment> {
        val map = hashMapOf<String, TaskAssignment>()

        if (rules.isNullOrEmpty() || tasks.isNullOrEmpty()){
            return map
        }

        for (rule in rules) {
            //TODO Big performance hit here.
            //We should use a map of task ids
            val task = tasks.firstOrNull { it.id.stringRepresentation() == rule.task.id.stringRepresentation() }
            if (task !== null){
                map[rule.task.id.stringRepresentation()] = rule
            }
        }

        return map
    }

    /**
     * Both bounds are inclusive, and a missing bound leaves that side open. The caller passes
     * the current time; the start is compared with it and the end with that day's midnight, so a
     * rule is valid from its start instant through the whole day of its end date.
     */
    private fun isFlowRuleValidAtDate(flowRule: TaskAssignment, date: Date) : Boolean {
        //validate that date is inside the flow rule lapse
        val isStartDateValid = if (flowRule.startDate == null && flowRule.endDate == null) {
            true
        } else if (flowRule.startDate == null) {
            true
        } else {
            // The start is checked against the full timestamp: with a start of 09:00, a call at
            // 08:59 the same day is invalid and one at 09:00 is valid.
            !date.before(flowRule.startDate)
        }

        val isEndDateValid = if (flowRule.endDate == null) {
            true
        } else {
            // Example: an end date of 10:00 on the 5th and a current time of 23:00 on the 5th
            // truncate to 00:00 on the 5th, which is not after 10:00, so the rule holds; on the
            // 6th the truncated 00:00 is after it and the rule fails.
            !getDateWithoutHours(date).after(flowRule.endDate)
        }

        return isStartDateValid && isEndDateValid
    }

    /**
     * Keeps tasks with no assignment unchanged, and tasks whose assignment window contains the
     * current time. Tasks outside the window are set to TaskStateNotReady and dropped. Each check
     * takes a fresh Date(), so tasks near a boundary can be judged at slightly different instants.
     */
    private fun filterTaskByValidFlowRuleDate(tasks: List<Task>, rulesByTaskId: Map<String, TaskAssignment>): List<Task> {
        val validTasks = mutableListOf<Task>()

        for (task in tasks) {
            val taskIdAsString = task.id.stringRepresentation()
            val rule = rulesByTaskId[taskIdAsString]

            if (rule == null) {
                validTasks.add(task)
                continue
            }


            if (isFlowRuleValidAtDate(rule, Date())) {
                validTasks.add(task)
            } else {
                task.setState(TaskState.TaskStateNotReady)
            }
        }

        return validTasks
    }


    /**
     * Drops tasks that have nothing to run. ActiveTask instances are always kept. Any other task
     * is kept only if at least one of its steps is expanded and not flagged c_disabled. Unexpanded
     * steps do not count, so a task with only unexpanded steps, or none at all, is removed.
     */
    private fun filterTasksWithNoSteps(tasks: List<Task>): List<Task> {
        val filteredTasks = mutableListOf<Task>()

        for (task in tasks) {
            if (task is ActiveTask) {
                filteredTasks.add(task)
                continue
            }

            task
                .getSteps()
                .any {
                    // Returning true stops any at the first enabled step, so each task is added at
                    // most once.
                    if (it.isExpanded && !it.expandedObjectReference.booleanValueWithPropertyName("c_disabled")) {
                        filteredTasks.add(task)
                        return@any true
                    }

                    false
                }
        }

        return filteredTasks
    }

    /**
     * First filtering stage, in this order: step check, assignment lookup, dropping tasks whose
     * responses are still uploading, then the date window. The returned map has an entry for each
     * surviving task that has an assignment; tasks without one still appear in the task list.
     */
    private fun filterTasksByBasicRules(tasks: List<Task>, flowRules: List<TaskAssignment>): FilteringResult {
        //TODO Task filtering should have a rework

        val allowedRules = hashMapOf<String, TaskAssignment>()

        val filteredTasks = this.filterTasksWithNoSteps(tasks)

        if (filteredTasks.isEmpty()) {
            // Returns early so no assignment map is built when no task has an enabled step.
            return FilteringResult(mutableListOf(), emptyMap())
        }

        val rulesByTaskId = getRulesByTaskId(filteredTasks, flowRules)

        // Tasks with an upload in progress are excluded here without any change to their state.
        val nonUploadingTasks = filteredTasks.filter { this.responseUploader.isUploading(it) == false }
        val validTasks = filterTaskByValidFlowRuleDate(nonUploadingTasks, rulesByTaskId)

        for (task in validTasks) {
            val taskId = task.id.stringRepresentation()
            val rule = rulesByTaskId[taskId]
            if (rule == null) {
                continue
            }

            // Only tasks that passed the date window get a map entry, so later stages never see
            // rules for dropped tasks.
            allowedRules[taskId] = rule
        }



        return FilteringResult(validTasks, allowedRules)
    }

     /**
      * Fetches full TaskResponse objects in two requests: listTaskResponsesInfo yields one
      * response id per returned info, then those ids are listed with an _id in filter. A fault
      * from either request is returned unchanged, and a failure building the objects becomes
      * FAULT_OBJECT_CREATION_ERROR. No matching infos gives an empty list without a second
      * request. onlyCompletedTasks defaults to true, so callers using the default see only
      * completed responses.
      */
     suspend fun fetchTaskResponses(
         tasksIds: List<ObjectId>?,
         onlyCompletedTasks: Boolean = true,
         additionalMatchParameters: JsonObject? = null): FetchResponse<List<TaskResponse>, Fault> {
         val taskInfoResponse = this.listTaskResponsesInfo(
             tasksIds,
             onlyCompletedTasks,
             additionalMatchParameters)

         val taskResponsesInfo = taskInfoResponse.data
             ?: return FetchResponse(null, taskInfoResponse.fault)

         if (taskResponsesInfo.isEmpty()) {
             return FetchResponse(emptyList())
         }

         val taskResponseIds = mutableListOf<String?>()
         for (taskResponseInfo in taskResponsesInfo) {
             taskResponseIds.add(taskResponseInfo.taskResponseId)
         }

         val cortexFilterParams = APIParameterFactory.parametersWithValueIn(
             "_id",
             taskResponseIds,
             null
         )

         val queryParams =
             if (this.entityRequiresPublicAccess) {
                 //Add and where clause to ensure the entity owns the task response
                 //restrict the user to a single patient taskResponse
                 val where = JsonObject().apply {
                     addProperty("c_public_user", entityId?.stringRepresentation())
                 }
                 val whereParams = APIParameterFactory.parametersWithWhere(where, null)
                 APIParameterFactory.parametersWithParameters(cortexFilterParams, whereParams)
             } else {
                 cortexFilterParams
             }

         val route = this.getTaskResponsesRouteForEntity(this.entityRequiresPublicAccess)
         val cortexResponse = this.apiClient.listObjects(route, queryParams)
         val instanceList = cortexResponse.data ?: return FetchResponse(null, cortexResponse.fault)

         try {
             val taskResponses = objectFactory.createInstances<TaskResponse>(TaskResponse::class.java, instanceList)

             return FetchResponse(taskResponses)
         } catch (e: Exception) {
             return FetchResponse(null, axonUtils2.createLegacyAxonFault("FAULT_OBJECT_CREATION_ERROR"))
         }
    }

    /**
     * Sets isCompleted on each task from its most recent completed response, matched by task id
     * ignoring case. Tasks without a response keep their current flag, and a failed fetch returns
     * silently, leaving every task untouched.
     */
    suspend fun loadCompletedTaskResponses(tasks: List<Task>) {
        val taskIds = mutableListOf<ObjectId>()
        for (task in tasks) {
            taskIds.add(task.id)
        }

        val response = fetchTaskResponses(taskIds)

        val taskResponses = response.data ?: return

        //TODO This looks fishy. Shouldnt we be using a map ids -> taskResponses
        for (task in tasks) {
            val filteredByTaskId = mutableListOf<TaskResponse>()
            for (taskResponse in taskResponses) {
                if (taskResponse.task.id.stringRepresentation().equals(task.id.stringRepresentation(),  ignoreCase = true)) {
                    filteredByTaskId.add(taskResponse)
                }
            }

            val lastTaskResponse = this.getLastUpdatedTaskResponse(filteredByTaskId);
            lastTaskResponse?.apply {
                task.setIsCompleted(this.isCompleted)
            }
        }
    }

    /**
     * Shortcut tried before the time rules. It returns true for an always-available assignment, or
     * for an eligibility or consent task whose response did not succeed when the include flag
     * passed in is set. Otherwise it returns false and the caller falls through to the
     * elapsed-time check.
     */
    private fun checkIfTaskIsAvailableAtGivenTimeBasedOnSimpleScheduleTypeAndTaskType(task: Task,
                                                                 taskResponse: TaskResponse,
                                                                 scheduleRule: TaskAssignment,
                                                                 includeNonSucceededEligibilityAndConsentTasksInResults: Boolean) : Boolean {
        if (scheduleRule.schedule === TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable) {
            return true
        }

        val isEligibilityOrConsentTask = (task is EligibilityTask || task is ConsentTask)


        if (isEligibilityOrConsentTask &&
            !taskResponse.isSucceess &&
            includeNonSucceededEligibilityAndConsentTasksInResults) {
            return true
        }

        return false
    }
    /**
     * Decides whether enough time has passed since the last response for the task to be offered
     * again. Hour and Day compare elapsed whole hours, truncated by toHours; the calendar types
     * compare day boundaries in the default time zone. Any other type, OneTime included, returns
     * false, so a one-time task with a completed response stays unavailable.
     */
    private fun checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(
        taskResponseTime: Date,
        timeToCompare: Date,
        scheduleType: TaskScheduleType,
        scheduleNumber: Number
    ): Boolean {
        val delta = timeToCompare.time - taskResponseTime.time
        val deltaInHours = TimeUnit.MILLISECONDS.toHours(delta)

        // Midnight of the compared day plus 1 ms, so comparing against a target midnight with
        // after is true on the target day itself and later, never before it.
        val compareCalendar = getDateCalendarWithoutHours(timeToCompare).also {
            //Increment 1 milisecond to the selector day
            it.add(Calendar.MILLISECOND, 1)
        }

        val completedTaskDate = getDateCalendarWithoutHours(taskResponseTime)

        when (scheduleType) {
            TaskScheduleType.TaskFlowScheduleTypeHour -> {
                // Strictly greater: with a value of 2 and a response at 10:00, 12:59 gives 2 hours
                // (false) and 13:00 gives 3 (true).
                return deltaInHours > scheduleNumber.toInt()
            }
            TaskScheduleType.TaskFlowScheduleTypeDay -> {
                // With a value of 1, availability starts after 25 whole hours, since 24 is not
                // greater than 24.
                return deltaInHours > (24 * scheduleNumber.toInt())
            }
            TaskScheduleType.TaskFlowScheduleTypeCalendarDay -> {
                // Example: a response on Monday at 22:00 with value 1 gives Tuesday 00:00; on
                // Tuesday the compared value is 00:00:00.001, which is after it, so the task
                // reopens at the start of Tuesday.
                completedTaskDate.add(Calendar.DAY_OF_MONTH, scheduleNumber.toInt())
                return compareCalendar.after(completedTaskDate)
            }
            TaskScheduleType.TaskFlowScheduleTypeCalendarWeek -> {
                completedTaskDate.add(Calendar.WEEK_OF_MONTH, scheduleNumber.toInt())
                // Moves to the day numbered 1 (Calendar.SUNDAY) within the week reached, as the
                // calendar's locale defines weeks, so the reopening day can fall earlier than n
                // full weeks after the response.
                completedTaskDate.set(Calendar.DAY_OF_WEEK, 1)
                return compareCalendar.after(completedTaskDate)
            }
            TaskScheduleType.TaskFlowScheduleTypeCalendarMonth -> {
                completedTaskDate.add(Calendar.MONTH, scheduleNumber.toInt())
                // Example: a response on 20 January with value 1 gives 1 February, so the task
                // reopens on the first day of the following month.
                completedTaskDate.set(Calendar.DAY_OF_MONTH, 1)
                return compareCalendar.after(completedTaskDate)
            }
            else -> {}
        }

        return false
    }

    /**
     * True only when every flow rule passes against the latest response for its dependency task;
     * an empty rule list passes. NotDefined always passes. CompletionSuccess and CompletionFailure
     * need a completed response with the matching success flag. The first failing rule ends the
     * loop with false.
     */
    private fun validateIfDependantTaskResponsesAreCompleted(
        flowRules: List<FlowRule>,
        responses: List<TaskResponse>): Boolean {
        for (flowRule in flowRules) {
            //TODO? Big performance hit here.
            //We should use a map from task id to task responses
            val taskResponses = mutableListOf<TaskResponse>()
            for (response in responses) {
                val id = response.task.id.stringRepresentation()
                if (id.equals(flowRule.dependency.id.stringRepresentation(), ignoreCase=true)) {
                    taskResponses.add(response)
                }
            }

            val lastTaskResponse = this.getLastUpdatedTaskResponse(taskResponses)
            val flowRuleType = TaskAssignment.typeFromString(flowRule.type)
            val flowRuleIsValid = when (flowRuleType) {
                TaskAssignment.FlowRuleType.FlowRuleTypeNotDefined -> true
                TaskAssignment.FlowRuleType.FlowRuleTypeCompletionSuccess -> lastTaskResponse != null &&
                    lastTaskResponse.isCompleted &&
                    lastTaskResponse.isSucceess
                TaskAssignment.FlowRuleType.FlowRuleTypeCompletionFailure -> lastTaskResponse != null &&
                    lastTaskResponse.isCompleted &&
                    !lastTaskResponse.isSucceess
                // The responses come from a completed-only fetch, so this holds while the
                // dependency has no completed response.
                TaskAssignment.FlowRuleType.FlowRuleTypePartialComplete -> lastTaskResponse == null
            }

            if (!flowRuleIsValid) {
                return false
            }
        }

        return true
    }
    /**
     * Same instant truncated to 00:00:00.000 in the default time zone; a new Calendar is returned
     * on each call, so callers may shift it freely.
     */
    private fun getDateCalendarWithoutHours(date: Date) : Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar
    }

    private fun getDateWithoutHours(date: Date): Date {
        return getDateCalendarWithoutHours(date).time
    }

    /**
     * Whether a task's last response must be checked before it is offered. NotDefined and
     * AlwaysAvailable never need it and OneTime always does. The interval types need it only with
     * a positive scheduleValue, so a null or zero value makes, for example, a Day assignment ready
     * every time.
     */
    private fun flowRuleScheduleTypeNeedsValidation(flowRule: TaskAssignment): Boolean  {
        when (flowRule.schedule) {
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeNotDefined,
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable ->
                return false
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeOneTime ->
                return true
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeHour,
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeDay,
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarDay,
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarWeek,
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarMonth ->
                return flowRule.scheduleValue?.let {it.toInt() > 0} ?: false
        }
    }

    /**
     * Second filtering stage. Tasks whose assignment has no flow rules pass straight through. Each
     * task with flow rules costs one fetch of its dependencies' responses; if any rule fails, the
     * task is set to TaskStateNotReady and left out. Passing dependent tasks are appended after
     * the dependency-free ones, so order can change. Every task needs an entry in flowRulesByTask
     * or the lookup throws, and any fetch fault discards everything gathered so far.
     */
    suspend fun filterTasksByFlowRuleDependencies(tasks: List<Task>, flowRulesByTask: Map<String, TaskAssignment>)
        : FetchResponse<FilteringResult, Fault> {
        //TODO Validate this
        //No idea why do we do this, but dependency validation should be shared
        val dependencyFreeTasks = mutableListOf<Task>()
        val allowedDependencyFreeFlowRules = mutableMapOf<String, TaskAssignment>()

        val tasksWithDependency = mutableListOf<Task>()
        val mappedRulesWithDependency = mutableMapOf<String, TaskAssignment>()

        for (task in tasks) {
            val rule = flowRulesByTask[task.id.stringRepresentation()]!!

            if (rule.hasFlowRules()) {
                tasksWithDependency.add(task)
                mappedRulesWithDependency[task.id.stringRepresentation()] = rule
            } else {
                dependencyFreeTasks.add(task)
                allowedDependencyFreeFlowRules[task.id.stringRepresentation()] = rule
            }
        }

        for (task in tasksWithDependency) {
            val rule = mappedRulesWithDependency[task.id.stringRepresentation()]!!

            //TODO Can a task depend on ONLY a task that belongs to the group, or does it depend on a task, full stop?
            //If it depends on a finished task, why do we check by group?
            val flowRules = rule.rules

            // NotDefined rules need no response, so their dependencies are not requested;
            // validation still receives the full rule list and passes those rules.
            val ids = flowRules
                .filter {
                    val filter = it.type != TaskAssignment.stringFromType(FlowRuleType.FlowRuleTypeNotDefined)
                    filter
                }
                .map {
                    val id = it.dependency.id
                    id
                }

            val taskResponseResponse = fetchTaskResponses(ids)

            val taskResponses = taskResponseResponse.data ?: return FetchResponse(null, taskResponseResponse.fault)

            val taskCompleted = validateIfDependantTaskResponsesAreCompleted(rule.rules, taskResponses)

            if (taskCompleted) {
                dependencyFreeTasks.add(task)
                allowedDependencyFreeFlowRules[task.id.stringRepresentation()] = rule
            } else {
                task.setState(TaskState.TaskStateNotReady)
            }
        }

        return FetchResponse(FilteringResult(dependencyFreeTasks, allowedDependencyFreeFlowRules))
    }

    /**
     * Third filtering stage. Tasks whose schedule needs no check become TaskStateReady at once,
     * and the rest are set Ready or NotReady through validateTaskScheduleTypeIsOnDate. The result
     * keeps every input task and maps only Ready ones, so callers tell them apart by state. The
     * first fault returns immediately, after earlier tasks have already had their state changed.
     */
    suspend fun filterTasksByScheduleTime(tasks: List<Task>, flowRulesByTask: Map<String, TaskAssignment>) : FetchResponse<FilteringResult, Fault> {
        val allowedRules = hashMapOf<String, TaskAssignment>()

        val toBeValidatedTasks = mutableListOf<Task>()
        val toBeValidatedFlowRules = hashMapOf<String, TaskAssignment>()

        for (task in tasks) {
            val flowRule = flowRulesByTask[task.id.stringRepresentation()]!!

            if (flowRuleScheduleTypeNeedsValidation(flowRule)) {
                toBeValidatedTasks.add(task)
                toBeValidatedFlowRules[task.id.stringRepresentation()] = flowRule
            } else {
                task.setState(TaskState.TaskStateReady)
                allowedRules.put(task.id.stringRepresentation(), flowRule)

            }
        }

        for (task in toBeValidatedTasks) {
            val flowRule = toBeValidatedFlowRules[task.id.stringRepresentation()]!!
            val validateResponse = validateTaskScheduleTypeIsOnDate(task, flowRule)

            if (validateResponse.fault != null) {
                return FetchResponse(null, validateResponse.fault)
            }

            if (validateResponse.data == true) {
                task.setState(TaskState.TaskStateReady)
                allowedRules.put(task.id.stringRepresentation(), flowRule)
            } else {
                task.setState(TaskState.TaskStateNotReady)
            }
        }


        return FetchResponse(FilteringResult(tasks, allowedRules))
    }

    /**
     * Returns true when the task has no completed response with a last-updated time, since nothing
     * has been done yet. Otherwise it tries the simple shortcut first, then the elapsed-time rule
     * against the current time, with a missing scheduleValue passed as 0.
     */
    suspend fun validateTaskScheduleTypeIsOnDate(
        task: Task,
        flowRule: TaskAssignment): FetchResponse<Boolean, Fault> {
        //TODO We should also check if the flowRule has startDateTime and endDateTime as valid triggers
        //Task schedule type
        val taskResponseResult = fetchTaskResponses(listOf(task.id))

        if (taskResponseResult.fault != null) {
            return FetchResponse(null, taskResponseResult.fault)
        }

        val taskResponse = taskResponseResult.data?.firstOrNull()
        if (taskResponse != null && taskResponse.lastUpdatedTime != null) {
            //First try to validate based on weir simple types
            if (this.checkIfTaskIsAvailableAtGivenTimeBasedOnSimpleScheduleTypeAndTaskType(
                    task,
                    taskResponse,
                    flowRule,
                    this.includeNonSucceededEligibilityAndConsentTasksInResults)) {
                return FetchResponse(true)
            }
            // lastUpdatedTime was checked non-null just above, and Date() is the moment of this
            // call.
            return FetchResponse(this.checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(
                                    taskResponse.lastUpdatedTime!!, Date(),
                flowRule.schedule, flowRule.scheduleValue ?: 0))
        }

        return FetchResponse(true)
    }

    /**
     * Runs fetchPublicInformation in this scope on Dispatchers.IO and reports through the
     * callback, which is therefore invoked on a background thread.
     */
    override fun downloadPublicInformation(callback: GroupTasksFlowRulesCallback) {
        launch {
            val response = fetchPublicInformation()
            val fetchResponse = response.data
            if (fetchResponse != null) {
                callback.onResult(fetchResponse.tasks, fetchResponse.flowRules)
            } else {
                callback.onFault(response.fault)
            }
        }
    }

    /**
     * Internal method to fetch tasks and flow rules based on the current user.
     */
    override suspend fun fetchGroupTasks(): FetchResponse<FetchTasksResponse, Fault> {
        val route = cortexUtils.routeFromComponents("routes", "get_group_tasks")
        val params = APIParameterFactory.parametersWithCustomParameters("c_study", sessionInfo.studyId)

        val cortexResultResponse = apiClient.get(route, parameters = params) //One try to request
        val cortexResponse = cortexResultResponse.data
        if (cortexResponse == null) {
            return FetchResponse(null, cortexResultResponse.fault)
        }

        // Only JsonParseException is turned into a fault; any other exception from building
        // assignments or tasks propagates to the caller.
        try {
            val instance = axonUtils2.getObjectInstanceListFromResponseBody(cortexResponse)
            val rules = objectFactory.createInstances<TaskAssignment>(TaskAssignment::class.java, instance)

            val tasks = getTasksFromRules(rules)

            return FetchResponse(FetchTasksResponse(tasks, rules))
        } catch (e: JsonParseException) {
            return FetchResponse(null, e.fault)
        }
    }

    /**
     * Internal method to fetch the public group of the current study.
     */
    suspend fun fetchPublicGroup(): FetchResponse<ObjectInstance, Fault> {

        val route = cortexUtils.routeFromComponents("routes", "get_public_group")
        val publicUserToken = sessionInfo.publicUserToken

        val queryParams = APIParameterFactory.parametersWithCustomParameters("c_study", sessionInfo.studyId)
        // c_public_user is sent only when a token exists; without one the request carries only
        // c_study.
        if(!publicUserToken.isNullOrEmpty()){
            val publicUserParams = APIParameterFactory.parametersWithCustomParameters("c_public_user", publicUserToken)
            queryParams.addParameters(publicUserParams)
        }

        val cortexResultResponse = apiClient.get(route, parameters = queryParams)

        val cortexResponse = cortexResultResponse.data
        if (cortexResponse == null) {
            return FetchResponse(null, cortexResultResponse.fault)
        }

        try {
            val group = axonUtils2.getObjectInstanceFromResponseBody(cortexResponse)
            return FetchResponse(group)
        } catch (e: JsonParseException) {
            return FetchResponse(null, e.fault)
        }
    }

    /**
     * Loads the public group, then as side effects replaces sessionInfo.study with the group's
     * study and records the group id as currentGroupId before reading its assignments. Tasks are
     * built from those same assignments, so both lists come from one group.
     */
    override suspend fun fetchPublicInformation(): FetchResponse<FetchTasksResponse, Fault> {
        val publicGroupResponse = fetchPublicGroup()

        val publicGroupInstance = publicGroupResponse.data ?: return FetchResponse(null, publicGroupResponse.fault)

        val group = objectFactory.createGroup(publicGroupInstance)

        //TODO If using last group id, we need anonymous as well
        sessionInfo.study = objectFactory.createStudy(group.study.expandedObjectReference)
        sessionInfo.currentGroupId = group.id.stringRepresentation()

        val flowRules = getFlowRulesFromGroup(group)
        val tasks = getTasksFromRules(flowRules)

        return FetchResponse(FetchTasksResponse(tasks, flowRules))
    }

    /**
     * Reads c_group_tasks as a list of references and builds an assignment from each expanded
     * reference, skipping any the factory returns as null. A null group gives an empty list; the
     * casts throw if the property has another shape.
     */
    private fun getFlowRulesFromGroup(group: Group?): MutableList<TaskAssignment> {
        if (group == null) {
            return mutableListOf()
        }

        val propertyGroups = group.valueForPropertyWithName("c_group_tasks") as List<PropertyInstance>
        val rules = mutableListOf<TaskAssignment>()

        propertyGroups.forEach {
            val reference = it.value as Reference
            val objectInstance = reference.expandedObjectReference

            objectFactory.createTaskAssignment(objectInstance)?.let { taskAssignment ->
                rules.add(taskAssignment)
            }
        }

        return rules
    }

    /**
     * Public users go through routes/task_response; accounts use the study's c_task_responses
     * collection, which requires sessionInfo.studyId to be non-null.
     */
    private fun getTaskResponsesRouteForEntity(entityRequiresPublicAccess: Boolean) : String {
        if (entityRequiresPublicAccess) {
            return cortexUtils.routeFromComponents("routes", "task_response")
        }

        return cortexUtils.routeFromComponents("c_studies", sessionInfo.studyId!!, "c_task_responses")
    }


    /**
     * Requests one summary per task through a pipeline. It matches the entity's responses,
     * optionally limited to groupId, to completed ones and to the given task ids, sorts by created
     * descending, and groups by c_task, keeping the first _id as taskResponse. A null tasksIds
     * means no task filter, while an empty list sends an empty $in. An unparseable body, or one
     * without data, gives FAULT_PARSE_ERROR.
     */
    suspend fun listTaskResponsesInfo(
        tasksIds: List<ObjectId>?,
        onlyCompletedTasks: Boolean,
        additionalMatchParameters: JsonObject?
    ): FetchResponse<List<TaskResponseInfo>, Fault>  {

        AxonAssert.existsOrThrow(sessionInfo.studyId, "An study id is required")
        AxonAssert.existsOrThrow(entityId, "An entity id is required")

        val matchQueryBuilder = JsonObject().apply {
            val id = if (entityRequiresPublicAccess) "c_public_user" else "c_account"
            addProperty(id, entityId?.stringRepresentation())

            //TODO Modify the getTasks API method to remove group needs!
            groupId?.let {
                addProperty("c_group", it.stringRepresentation())
            }

            if (onlyCompletedTasks) {
                addProperty("c_completed", true)
            }
        }

        //Add extra queryparameters on a request by request basis if needed
        if (additionalMatchParameters != null) {
            // Extra keys are added after the standard ones and replace any with the same name, but
            // c_task is written afterwards whenever tasksIds is non-null, overriding an extra
            // c_task.
            for (param in additionalMatchParameters.entrySet()) {
                matchQueryBuilder.add(param.key, param.value)
            }
        }

        if (tasksIds != null) {
            val stringIds = JsonArray().apply {
                for (id in tasksIds) {
                    add(id.stringRepresentation())
                }
            }

            val inArrayFilter = JsonObject().apply {
                add("\$in", stringIds)
            }

            matchQueryBuilder.add("c_task", inArrayFilter)

        }
        val matchQuery = JsonObject().apply {
            add("\$match", matchQueryBuilder)
        }

        val sortField = JsonObject().apply {
            // Sorting by created descending lets $first in the group step pick the newest response
            // of each task.
            addProperty("created", -1)
        }
        val sortQuery = JsonObject().apply {
            add("\$sort", sortField)
        }

        val groupField = JsonObject().apply {
            addProperty("_id", "c_task")

            add("taskResponse", JsonObject().apply {addProperty("\$first", "_id") })
            add("completedCount", JsonObject().apply {addProperty("\$count", "c_completed") })
        }

        val groupQuery = JsonObject().apply {
            add("\$group", groupField)
        }

        val query = JsonArray().apply {
            add(matchQuery)
            add(sortQuery)
            add(groupQuery)
        }

        val parameters = APIParameterFactory.parametersWithPipeline(query, null)

        val route = getTaskResponsesRouteForEntity(entityRequiresPublicAccess)

        val cortexResultResponse = apiClient.get(route, parameters = parameters)

        val cortexResponse = cortexResultResponse.data
            ?: return FetchResponse(null, cortexResultResponse.fault)

        val json = cortexParser.parseOkHttpResponse(cortexResponse) ?: return FetchResponse(null, axonUtils2.createLegacyAxonFault("FAULT_PARSE_ERROR"))
        if (!json.has("data")) {
            return FetchResponse(null, axonUtils2.createLegacyAxonFault("FAULT_PARSE_ERROR"))
        }

        val taskResponses = mutableListOf<TaskResponseInfo>()

        val gson = Gson()
        val itemsArray = json.get("data").asJsonArray
        // Items that Gson maps to null are skipped; a data field that is not an array throws from
        // asJsonArray.
        for (item in itemsArray) {
            val taskResponse = gson.fromJson(item, TaskResponseInfo::class.java)

            if (taskResponse != null) {
                taskResponses.add(taskResponse)
            }
        }

        return FetchResponse(taskResponses)
    }

    /**
     * Downloads and filters the tasks for the current user
     * Internal method to fetch tasks and flow rules, filters them and returns the pending and completed tasks
     */
    override suspend fun fetchTasks(): FetchResponse<TasksResult, Fault>{
        // Holds the outcome of the last stage reached. It stays null when there is neither an
        // account nor a public user token, which yields a TasksResult with null lists and no
        // fault.
        var filteringResult: FetchResponse<FilteringResult, Fault>? = null

        val account = this.apiClient.currentUser
        val publicUserToken = sessionInfo.publicUserToken

        val fetchTasksResult: FetchResponse<FetchTasksResponse, Fault>? =
            if (account != null) {
                // Set before fetching, since the later response queries read entityId and
                // entityRequiresPublicAccess.
                this.entityId = account.id
                this.entityRequiresPublicAccess = false

                this.fetchGroupTasks()
            } else if (publicUserToken == null) {
                axonUtils2.assertDebugMode("Trying to get tasks without a public user or an account")
                null
            } else {
                // The public user token itself is used as the entity id and is matched against
                // c_public_user in response queries.
                this.entityId = ObjectId(publicUserToken!!)
                this.entityRequiresPublicAccess = true

                this.fetchPublicInformation()
            }

        if (fetchTasksResult?.fault != null) {
            filteringResult = FetchResponse(null, fetchTasksResult.fault)
        }

        val fetchTaskResponse = fetchTasksResult?.data
        if (fetchTaskResponse != null) {
            val (tasks, flowRules) = fetchTaskResponse

            val rulesBasicFiltering = this.filterTasksByBasicRules(tasks, flowRules)
            // No task survived basic filtering, so the later stages and the groupId update are
            // skipped and the empty result is kept.
            if (rulesBasicFiltering.tasks.isEmpty()) {
                filteringResult = FetchResponse(FilteringResult(rulesBasicFiltering.tasks, rulesBasicFiltering.flowRulesByTask))
            } else{
                // The task assignments are assumed to share the same group, so the group of the
                // first task assignment that has one is used.
                groupId = rulesBasicFiltering.flowRulesByTask
                    .values
                    .find { it.group != null }
                    ?.group
                    ?.let { it.id }
                val flowRulesDateDependencyFiltering = this.filterTasksByFlowRuleDependencies(
                    rulesBasicFiltering.tasks,
                    rulesBasicFiltering.flowRulesByTask)

                // A dependency fault ends filtering here; schedule filtering runs only when this
                // stage returned tasks.
                if (flowRulesDateDependencyFiltering.fault != null) {
                    filteringResult = FetchResponse(null, flowRulesDateDependencyFiltering.fault)
                } else if (flowRulesDateDependencyFiltering.data != null) {
                    val flowRulesDateDependencyFilteringResult = flowRulesDateDependencyFiltering.data!!
                    if (flowRulesDateDependencyFilteringResult.tasks.isEmpty()) {
                        filteringResult = FetchResponse(FilteringResult(
                            flowRulesDateDependencyFilteringResult.tasks,
                            flowRulesDateDependencyFilteringResult.flowRulesByTask))
                    } else {
                        val flowRulesDateFiltering = this
                            .filterTasksByScheduleTime(flowRulesDateDependencyFilteringResult.tasks, 
                                flowRulesDateDependencyFilteringResult.flowRulesByTask)

                        val dateFilteringResult = flowRulesDateFiltering.data
                        if (dateFilteringResult != null) {
                            filteringResult = FetchResponse(FilteringResult(
                                dateFilteringResult.tasks,
                                dateFilteringResult.flowRulesByTask))
                        } else {
                            filteringResult = FetchResponse(null, flowRulesDateFiltering.fault)
                        }
                    }
                }
            }
        }

        val filteredTasks = filteringResult?.data?.tasks
        val filteredRules = filteringResult?.data?.flowRulesByTask
        val filterError = filteringResult?.fault

        if (filteredTasks != null && filteredRules != null) {
            // Runs on the final task list, including tasks the schedule stage marked NotReady; a
            // failed load leaves completion flags unchanged and adds no fault.
            this.loadCompletedTaskResponses(filteredTasks)
            this.userTaskNotificator.scheduleNotifications(filteredRules)
        }

        //Return the filtered pending tasks and the completed ones as well
        val pendingTasks = filteredTasks?.filter { it.taskState === TaskState.TaskStateReady }?.toMutableList()
        val completedTasks = filteredTasks?.filter { it.isCompleted }?.toMutableList()

        val tasksResult = TasksResult(
            pendingTasks, completedTasks
        )

        // The fault from any stage is returned alongside the result; in that case both lists are
        // null.
        return FetchResponse(tasksResult, filterError)
    }
}
