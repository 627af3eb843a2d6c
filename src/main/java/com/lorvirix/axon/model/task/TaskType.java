package com.lorvirix.axon.model.task;

/**
 * Kinds of task, from the c_type of a task
 */
public enum TaskType {
    Unknown,
    Authentication,
    Eligibility,
    Consent,
    Survey,
    PredefinedActiveTask;

    /**
     * Maps the stored c_type string to a constant; matching is exact, and null or any unlisted
     * string yields Unknown.
     */
    public static TaskType getTaskTypeFromString(String typeString) {
        if (typeString == null) {
            return Unknown;
        }
        switch (typeString) {
            case "authentication":
                return Authentication;
            case "eligibility":
                return Eligibility;
            case "consent":
                return Consent;
            case "survey":
                return Survey;
            case "predefined_active_task":
                return PredefinedActiveTask;
            default:
                return Unknown;
        }
    }
}
