package com.lorvirix.axon.callbacks;

import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.model.Fault;

import java.util.List;

/**
 * Common result callback
 *
 */
@Deprecated
public interface GroupTasksInfoCallback {

    /**
     * Common callback used on success/fault
     *
     * @param taskList          task list to do, could be {null}
     * @param taskAssignments   task assignment list, could be {null}
     * @param fault             fault object, could be {null}
     */
    void call(List<Task> taskList, List<TaskAssignment> taskAssignments, Fault fault);
}
