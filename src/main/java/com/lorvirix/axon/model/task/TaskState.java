package com.lorvirix.axon.model.task;

/**
 * Local availability of a task: whether everything needed to run it is at hand
 */
public enum TaskState {
    Unknown,
    TaskStateReady,
    TaskStateNotReady
}
