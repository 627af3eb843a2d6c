/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.task;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;

import java.io.Serializable;
import java.util.List;

/** A task: the steps TaskActivity walks through, one after another. */
public abstract class Task implements Serializable {
    private final String identifier;

    public Task(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public abstract List<Step> getSteps();

    public Step getStepWithIdentifier(String identifier) {
        for (Step step : getSteps()) {
            if (step.getIdentifier().equals(identifier)) {
                return step;
            }
        }
        return null;
    }

    /** The step to show after {@code step} (the first step for null), or null at the end. */
    public abstract Step getStepAfterStep(Step step, TaskResult result);

    /** The step to go back to from {@code step}, or null when there is none. */
    public abstract Step getStepBeforeStep(Step step, TaskResult result);
}
