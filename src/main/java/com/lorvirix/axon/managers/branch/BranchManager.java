package com.lorvirix.axon.managers.branch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.exceptions.InvalidBranchValueFormatException;

import java.io.Serializable;
import java.util.List;

import org.researchstack.backbone.result.TaskResult;

/**
 * Describe the API of the branch object that has information about the tasks steps and can determine the displayed step according to the completed steps
 * as well as the last displayed step in order to display previous steps.
 */
public interface BranchManager extends Serializable {

    /**
     * Get next step after the Id passed in.
     * The result of the last step is available in the task result in order to allow conditional branching based on it.
     * Result is null when no more steps should be displayed.
     */
    @Nullable String getStepAfterStep(@Nullable String lastCompletedStepId, @NonNull TaskResult taskResults);

    /**
     * Get the step before the depicted step
     */
    @Nullable String getStepBeforeStep(@Nullable String beforeStepId, @NonNull TaskResult taskResults);

    /**
     * Should update the internal structure with the list of step ids passed in completedStepsIds
     */
    void resetCompletedTask(@NonNull List<String> completedStepsIds);

    /**
     * Validates basic branching conditions where a comparison like numeric comparison or a string comparison take place
     * If one of the values is of a type that wouldn't be compatible with the step type, an exception will be thrown
     * The exception thrown will indicate that the configured task cannot be executed.
     **/
    void validateBasicBranchingConditionsFormat() throws InvalidBranchValueFormatException;

}
