package com.lorvirix.axon.model.researchstack.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.managers.branch.BranchManager;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.OrderedTask;

import java.util.List;

/**
 * A task whose navigation is decided by a {@link BranchManager}: the next and previous steps
 * come from the branch rules and the path of completed steps, not from the list order.
 */
public class BranchManagedTask extends OrderedTask {

    private final BranchManager branchManager;

    public BranchManagedTask(@NonNull String identifier, @NonNull List<Step> steps, @NonNull BranchManager branchManager) {
        super(identifier, steps);
        this.branchManager = branchManager;
    }

    @Nullable
    @Override
    public Step getStepAfterStep(@Nullable Step step, TaskResult result) {
        String nextId = branchManager.getStepAfterStep(step == null ? null : step.getIdentifier(), result);
        return nextId == null ? null : getStepWithIdentifier(nextId);
    }

    @Nullable
    @Override
    public Step getStepBeforeStep(@Nullable Step step, TaskResult result) {
        String previousId = branchManager.getStepBeforeStep(step == null ? null : step.getIdentifier(), result);
        return previousId == null ? null : getStepWithIdentifier(previousId);
    }
}
