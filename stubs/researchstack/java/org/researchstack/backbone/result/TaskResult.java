/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.result;

import org.researchstack.backbone.step.Step;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** The results of one run of a task, in the order the steps were first answered. */
public class TaskResult implements Serializable {
    private final String identifier;
    private final LinkedHashMap<Step, StepResult> stepsAndResults = new LinkedHashMap<>();
    private Date startDate = new Date();
    private Date endDate;

    public TaskResult(String identifier) {
        this.identifier = identifier;
    }

    /** Step results keyed by step identifier, in step order. */
    public Map<String, StepResult> getResults() {
        Map<String, StepResult> results = new LinkedHashMap<>();
        for (Map.Entry<Step, StepResult> e : stepsAndResults.entrySet()) {
            results.put(e.getKey().getIdentifier(), e.getValue());
        }
        return results;
    }

    public StepResult getStepResult(String identifier) {
        for (Map.Entry<Step, StepResult> e : stepsAndResults.entrySet()) {
            if (e.getKey().getIdentifier().equals(identifier)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Ordered steps and their results; a result may be null. */
    public Map<Step, StepResult> getStepsAndResults() {
        return stepsAndResults;
    }

    /** Stores the result of a step; a step already present keeps its place. */
    public void setStepResultForStep(Step step, StepResult result) {
        for (Step key : stepsAndResults.keySet()) {
            if (key.getIdentifier().equals(step.getIdentifier())) {
                stepsAndResults.put(key, result);
                return;
            }
        }
        stepsAndResults.put(step, result);
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
