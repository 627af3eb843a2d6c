/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.task;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;

import java.util.ArrayList;
import java.util.List;

/** A task whose steps come in list order. */
public class OrderedTask extends Task {
    private final List<Step> steps;

    public OrderedTask(String identifier, List<Step> steps) {
        super(identifier);
        this.steps = new ArrayList<>(steps);
    }

    @Override
    public List<Step> getSteps() {
        return steps;
    }

    @Override
    public Step getStepAfterStep(Step step, TaskResult result) {
        if (step == null) {
            return steps.isEmpty() ? null : steps.get(0);
        }
        int current = indexOf(step);
        return current >= 0 && current + 1 < steps.size() ? steps.get(current + 1) : null;
    }

    @Override
    public Step getStepBeforeStep(Step step, TaskResult result) {
        int previous = step == null ? -1 : indexOf(step) - 1;
        return previous >= 0 ? steps.get(previous) : null;
    }

    private int indexOf(Step step) {
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).getIdentifier().equals(step.getIdentifier())) {
                return i;
            }
        }
        return -1;
    }
}
