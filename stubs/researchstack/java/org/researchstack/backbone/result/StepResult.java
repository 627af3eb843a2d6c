/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.result;

import org.researchstack.backbone.step.Step;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer to one step. A plain step keeps its answer under {@link #DEFAULT_KEY}; a form step
 * keeps one child StepResult per question identifier.
 */
public class StepResult<T> implements Serializable, Cloneable {
    public static final String DEFAULT_KEY = "answer";

    private final String identifier;
    private LinkedHashMap<String, T> results = new LinkedHashMap<>();
    private Date startDate;
    private Date endDate;

    public StepResult(Step step) {
        this.identifier = step != null ? step.getIdentifier() : null;
        this.startDate = new Date();
        this.endDate = startDate;
    }

    public String getIdentifier() {
        return identifier;
    }

    public T getResult() {
        return results.get(DEFAULT_KEY);
    }

    /** Keeps an entry even for null, so a cleared answer differs from one never given. */
    public void setResult(T result) {
        results.put(DEFAULT_KEY, result);
    }

    public Map<String, T> getResults() {
        return results;
    }

    public T getResultForIdentifier(String identifier) {
        return results.get(identifier);
    }

    public void setResultForIdentifier(String identifier, T result) {
        results.put(identifier, result);
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() throws CloneNotSupportedException {
        StepResult<T> copy = (StepResult<T>) super.clone();
        copy.results = new LinkedHashMap<>(results);
        return copy;
    }
}
