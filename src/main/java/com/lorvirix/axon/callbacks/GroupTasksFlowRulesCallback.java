package com.lorvirix.axon.callbacks;

import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.model.Fault;

import java.util.List;

/**
 * Common result callback
 *
 */
public interface GroupTasksFlowRulesCallback {

    /**
     * On success callback
     */
    void onResult(List<Task> taskList, List<TaskAssignment> taskAssignments);

    /**
     * On fault
     */
    void onFault(final Fault fault);
}
