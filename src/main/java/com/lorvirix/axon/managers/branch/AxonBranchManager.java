/*
 * Decides which step of a task to show next from the steps' order and from branch rules attached
 * to trigger steps. The constructors record enabled step ids in order, step types and response
 * types by id, and build one Trigger per expanded branch reference, keyed by its trigger step id.
 * getStepAfterStep pushes the finished step onto pathOfCompletedStepsIds. It then either evaluates
 * that step's trigger against the TaskResult or falls back to linear order. getStepBeforeStep pops
 * that same path, and resetCompletedTask replaces it. validateBasicBranchingConditionsFormat can
 * be called up front to check that every condition value parses for its selector step's type.
 */
package com.lorvirix.axon.managers.branch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.exceptions.InvalidBranchValueFormatException;
import com.lorvirix.axon.model.branch.Branch;
import com.lorvirix.axon.model.branch.BranchCondition;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.step.StepType;
import com.lorvirix.axon.utils.DateTimeFormatFactory;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;

/**
 * A manager to handle branching in task navigation logic
 * Given a task that contains transitional steps, the manager determines the id of the next step to be shown after a certain step is completed.
 * The decision is made based on the branch configuration passed in the constructor
 * The manager also maintains the path of completed steps and provides a way to inform it of already completed steps.
 */
public class AxonBranchManager implements BranchManager {
    /**
     * Transient, so it is not written with the manager; readObject fetches it again after Java
     * deserialization.
     */
    public transient DateTimeFormatFactory dateTimeFormatFactory;

    /**
     * Custom Java deserialization hook. defaultReadObject restores the non-transient fields, then
     * the factory is looked up again through Koin, so a DateTimeFormatFactory must be registered
     * in Koin before a manager is read back.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.dateTimeFormatFactory = KoinJavaComponent.get(DateTimeFormatFactory.class);
    }

    /**
     * Exposes the Branch constructor so a Branch can be built from an expanded object instance
     */
    public class BranchExposer extends Branch {
        /**
         * Used by setBranches to turn an expanded trigger reference into a Branch that Trigger can
         * read.
         */
        public BranchExposer(@NonNull ObjectInstance branchObject) {
            super(branchObject);
        }
    }

    /**
     * Comparison applied between a step's recorded result (left side) and a configured value
     * (right side); each test method handles only a subset, and any operator it does not handle
     * makes the comparison false.
     */
    public enum Operator implements Serializable {
        equals, notEquals,
        lessThan, lessThanOrEqualTo, greaterThan, greaterThanOrEqualTo,
        contains,
        undefined;

        /**
         * Maps snake_case configuration strings to constants, e.g. "greater_than_or_equal_to"
         * gives greaterThanOrEqualTo. Any unknown string gives undefined, which no test method
         * accepts, so an atomic test with it always fails; a null string throws
         * NullPointerException from the switch.
         */
        public static Operator fromString(String operator) {
            switch (operator) {
                case "equals":
                    return equals;
                case "not_equals":
                    return notEquals;
                case "less_than":
                    return lessThan;
                case "less_than_or_equal_to":
                    return lessThanOrEqualTo;
                case "greater_than":
                    return greaterThan;
                case "greater_than_or_equal_to":
                    return greaterThanOrEqualTo;
                case "contains":
                    return contains;
                default:
                    return undefined;
            }
        }
    }

    /**
     * One branch rule: if the result of selectorStepId passes every operator/value pair,
     * navigation goes to destinationStepId. As a non-static inner class it keeps a reference to
     * the enclosing manager and is serialized with it.
     */
    public class Condition implements Serializable {
        public String selectorStepId;
        public String destinationStepId;
        public List<Operator> operators = new ArrayList<>();
        public List<String> values = new ArrayList<>();

        /**
         * operators and values are paired by index, so values must hold at least as many entries
         * as operators or evaluation and validation throw IndexOutOfBoundsException.
         */
        public Condition(BranchCondition condition) {
            this.selectorStepId = condition.getSelector().getId().stringRepresentation();
            this.destinationStepId = condition.getDestination().getId().stringRepresentation();
            // Order is kept, so operators.get(j) pairs with values.get(j).
            for (String operator : condition.getOperators()) {
                operators.add(Operator.fromString(operator));
            }
            for (String value : condition.getValues()) {
                values.add(value);
            }
        }
    }

    /**
     * All rules attached to one trigger step, tried in list order, plus the step to go to when
     * none matches.
     */
    public class Trigger implements Serializable {
        public List<Condition> conditions = new ArrayList<>();
        public String defaultStepId;

        /**
         * defaultStepId comes from the branch's default destination; each BranchCondition becomes
         * one Condition in the same order.
         */
        public Trigger(Branch branch) {
            defaultStepId = branch.getDefaultDestination().getId().stringRepresentation();
            for (BranchCondition bc : branch.getBranchConditions()) {
                conditions.add(new Condition(bc));
            }
        }
    }

    /**
     * Enabled step ids in display order; drives the first step and linear navigation when a step
     * has no trigger.
     */
    public LinkedList<String> orderedStepsIds = new LinkedList<>();
    /**
     * Keyed by the step whose completion fires the branch; a step id absent here uses linear
     * navigation.
     */
    public Map<String, Trigger> triggerById = new HashMap<>();
    /**
     * Chooses how a selector step's result is parsed during evaluation and validation; an id
     * missing here yields a null type.
     */
    public Map<String, StepType> stepTypeById = new HashMap<>();
    /**
     * Only consulted for WebView steps to pick the comparison kind.
     */
    public Map<String, String> responseTypeById = new HashMap<>();
    /**
     * Stack of visited step ids: getStepAfterStep appends, getStepBeforeStep removes from the end,
     * resetCompletedTask replaces it.
     */
    public LinkedList<String> pathOfCompletedStepsIds = new LinkedList<>();

    /**
     * Builds the lookup tables from full Step objects, then loads the branches.
     */
    public AxonBranchManager(List<Step> steps, List<Reference> branchReferences) {
        this.dateTimeFormatFactory = KoinJavaComponent.get(DateTimeFormatFactory.class);

        for (Step step : steps) {
            // Disabled steps are left out of all three maps, so linear navigation steps over them
            // and their type is unknown to branch evaluation.
            if (!step.isDisabled()) {
                orderedStepsIds.add(step.getId().stringRepresentation());
                stepTypeById.put(step.getId().stringRepresentation(), step.getType());
                responseTypeById.put(step.getId().stringRepresentation(), step.getResponseType());
            }
        }
        setBranches(branchReferences);
    }

    /**
     * Constructor
     *
     * @param stepsIds All of the ids of the steps that will be present in the task ordered as they should appear.
     * @param stepTypes The types of the steps, in the same order as stepsIds
     * @param branches The branching object data
     */
    public AxonBranchManager(List<String> stepsIds, List<StepType> stepTypes, List<Reference> branches) {
        this.dateTimeFormatFactory = KoinJavaComponent.get(DateTimeFormatFactory.class);

        // The two lists are zipped by index, so a length mismatch is rejected before anything is
        // stored.
        if (stepsIds.size() != stepTypes.size()) {
            throw new RuntimeException("StepsIds and StepTypes must have the same number of items");
        }

        for (int i = 0; i < stepsIds.size(); i++) {
            orderedStepsIds.add(stepsIds.get(i));
            stepTypeById.put(stepsIds.get(i), stepTypes.get(i));
        }

        // This constructor leaves responseTypeById empty, so a WebView selector sees a null
        // response type and falls to the default case, which yields false.
        setBranches(branches);
    }

    @Override
    @Nullable
    public String getStepAfterStep(@Nullable String afterStepId, @NonNull TaskResult taskResults) {
        // A null id means the task is starting: the first ordered step is returned without
        // touching the path, and an empty step list throws IndexOutOfBoundsException.
        if (afterStepId == null) {
            return orderedStepsIds.get(0);
        } else {
            // The finished step is recorded before the next one is chosen, even when the result
            // ends the task, so going back always returns it.
            pathOfCompletedStepsIds.add(afterStepId);
            Trigger trigger = triggerById.get(afterStepId);

            // Without a trigger, a Completion step ends the task; any other step continues in
            // linear order. With a trigger, the trigger's outcome is used even for a Completion
            // step.
            if (trigger == null) {
                // if the last step was reached, return null to indicate end.
                if (stepTypeById.get(afterStepId) == StepType.Completion) {
                    return null;
                } else {
                    return getNextLinearStepId(afterStepId);
                }
            } else {
                return getNextStepIdForTrigger(trigger, taskResults);
            }

        }
    }

    @Override
    @Nullable
    public String getStepBeforeStep(@Nullable String beforeStepId, @NonNull TaskResult taskResults) {
        // Pops the most recent step off the path recorded by getStepAfterStep or
        // resetCompletedTask; an empty path gives null.
        return pathOfCompletedStepsIds.size() > 0 ? pathOfCompletedStepsIds.removeLast() : null;
    }

    @Override
    public void resetCompletedTask(@NonNull List<String> completedStepsIds) {
        // Clear first so the supplied ids become the whole path and are not appended to the old
        // one.
        pathOfCompletedStepsIds.clear();
        pathOfCompletedStepsIds.addAll(completedStepsIds);
    }

    /**
     * Accepts, ignoring case, exactly the six strings "1", "yes", "true", "0", "no", "false"; used
     * only by validation.
     */
    private boolean isValidBool(String value) {
        return (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) ||
                (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"));
    }

    /**
     * Only "1", "yes" or "true" (any case) count as true; every other string, including "maybe",
     * becomes false.
     */
    private boolean booleanValueOf(String value) {
        return (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"));
    }

    /**
     * Unexpanded references carry no branch data and are skipped. Two branches on the same trigger
     * step leave only the later one, because put replaces the map entry.
     */
    private void setBranches(List<Reference> triggers) {
        for (Reference trigger : triggers) {
            if (!trigger.isExpanded()) {
                continue;
            }
            ObjectInstance triggerInstance = trigger.getExpandedObjectReference();
            Branch branch = new BranchExposer(triggerInstance);
            triggerById.put(branch.getTrigger().getId().stringRepresentation(), new Trigger(branch));
        }
    }

    /**
     * Returns the id that follows afterStepId in orderedStepsIds, or null when it is the last or
     * is not found, which ends the task.
     */
    private @Nullable
    String getNextLinearStepId(@NonNull String afterStepId) {
        final Iterator<String> iterator = orderedStepsIds.iterator();
        while (iterator.hasNext()) {
            // Matching ignores case, and the first occurrence wins if an id appears twice.
            if (iterator.next().equalsIgnoreCase(afterStepId)) {
                if (iterator.hasNext()) {
                    return iterator.next();
                }  else {
                    // last item
                    return null;
                }
            }
        }

        // afterStepId was not among the enabled steps.
        return null;
    }

    /**
     * Tries conditions in order; the first that passes gives the destination, otherwise
     * defaultStepId is returned.
     */
    private @NonNull
    String getNextStepIdForTrigger(Trigger trigger, TaskResult taskResults) {
        String nextId = trigger.defaultStepId;

        if (trigger.conditions.size() > 0) {
            for (Condition condition : trigger.conditions) {
                // The condition reads the answer of its selector step, which may be any earlier
                // step and need not be the trigger step itself.
                StepResult stepResOfTestedTask = taskResults.getStepResult(condition.selectorStepId);

                // A selector step with no answer cannot be tested, so the next condition is tried
                // rather than failing.
                if (stepResOfTestedTask == null || stepResOfTestedTask.getResult() == null) {
                    continue;
                }

                // A NumberFormatException from a numeric parse or a ClassCastException from a
                // non-String result is not caught on this path and propagates out of
                // getStepAfterStep.
                if (testTriggerCondition(stepTypeById.get(condition.selectorStepId), responseTypeById.get(condition.selectorStepId), condition, stepResOfTestedTask)) {
                    nextId = condition.destinationStepId;
                    break;
                }
            }
        }

        return nextId;
    }

    /**
     * All operator/value pairs must pass (logical AND), and the loop stops at the first failure; a
     * condition with no operators passes by default. Example: greater_than 3 and less_than 7
     * against "5" gives true, while against "8" the second pair fails.
     */
    private boolean testTriggerCondition(StepType stepType, String responseType, Condition condition, StepResult stepResOfTestedTask) {
        boolean passed = true;

        for (int j = 0; passed && (j < condition.operators.size()); j++) {
            passed &= testAtomicCondition(stepType,
                    responseType,
                    condition.operators.get(j),
                    condition.values.get(j),
                    stepResOfTestedTask);
        }
        return passed;
    }

    /**
     * Parses the result string according to stepType and runs the matching test. Types without a
     * case, such as Instruction or Form, leave result false.
     */
    private boolean testAtomicCondition(StepType stepType,
                                        String responseType,
                                        Operator operator,
                                        String rightOperand,
                                        StepResult stepResOfTestedTask) {
        boolean result = false;

        // A null stepType, from a selector id missing from stepTypeById, throws
        // NullPointerException from this switch.
        switch (stepType) {
            case Autocomplete:
            case Text:
            case TextScale:
            case ValuePicker:
            case Email:
            case BarcodeScanner:
                result = this.testText(operator, rightOperand, (String) stepResOfTestedTask.getResult());
                break;
            case ImageChoice:
            case TextChoice:
                // Multi-choice answers arrive as one string joined by ':', e.g. "red:blue" becomes
                // two choices.
                result = this.testChoices(operator, rightOperand, ((String) stepResOfTestedTask.getResult()).split(":"));
                break;
            case Boolean:
                // Both sides pass through booleanValueOf, so "YES" equals "true" but "maybe"
                // equals "false".
                boolean leftOperandBoolean = booleanValueOf((String) stepResOfTestedTask.getResult());
                result = this.testBoolean(operator, booleanValueOf(rightOperand), leftOperandBoolean);
                break;
            case Numeric:
            case IntegerScale:
            case ContinuousScale:
            case TimeInterval:
                // Results and values are parsed as doubles, so "3" and "3.0" are equal; a
                // non-numeric string throws NumberFormatException.
                double leftOperandNumber = Double.valueOf((String) stepResOfTestedTask.getResult());
                result = this.testNumeric(operator, Double.valueOf(rightOperand), leftOperandNumber);
                break;
            case TimeOfDay:
                // Both times become seconds through the factory and are then compared as numbers;
                // a NumberFormatException is printed and the test stays false.
                try {
                    int leftOperandSeconds = dateTimeFormatFactory.secondsFromHourOfDay((String) stepResOfTestedTask.getResult());
                    result = this.testNumeric(operator, dateTimeFormatFactory.secondsFromHourOfDay(rightOperand), leftOperandSeconds);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case Date:
                // Try the supported date formats in turn
                try {
                    // Long is tried first; only a ParseException moves on to Long2, then
                    // YYYY_MM_DD. Each attempt parses both sides with the same format, and if all
                    // three fail the test is false.
                    Date stepResult = KoinJavaComponent.get(CortexParser.class).dateFromString((String) stepResOfTestedTask.getResult(), DateParseFormat.Long);
                    result = this.testDate(operator, KoinJavaComponent.get(CortexParser.class).dateFromString(rightOperand, DateParseFormat.Long), stepResult);
                } catch (ParseException e) {
                    try {
                        Date stepResult = KoinJavaComponent.get(CortexParser.class).dateFromString((String) stepResOfTestedTask.getResult(), DateParseFormat.Long2);
                        result = this.testDate(operator, KoinJavaComponent.get(CortexParser.class).dateFromString(rightOperand, DateParseFormat.Long2), stepResult);
                    } catch (Exception e1) {
                        try {
                            Date stepResult = KoinJavaComponent.get(CortexParser.class).dateFromString((String) stepResOfTestedTask.getResult(), DateParseFormat.YYYY_MM_DD);
                            result = this.testDate(operator, KoinJavaComponent.get(CortexParser.class).dateFromString(rightOperand, DateParseFormat.YYYY_MM_DD), stepResult);
                        } catch (Exception e2) {
                            e1.printStackTrace();
                        }
                    }
                }

                break;
            // The recursive call substitutes a concrete step type; c_instruction maps to
            // Instruction, which has no case above and so always gives false.
            case WebView:
                // Special case. WebView can represent different kind of responses, so the responseType decides how the result is compared
                switch (responseType == null ? "" : responseType) {
                    case "c_boolean":
                        result = this.testAtomicCondition(StepType.Boolean, responseType, operator, rightOperand, stepResOfTestedTask);
                        break;
                    case "c_numeric":
                        result = this.testAtomicCondition(StepType.Numeric, responseType, operator, rightOperand, stepResOfTestedTask);
                        break;
                    case "c_instruction":
                        result = this.testAtomicCondition(StepType.Instruction, responseType, operator, rightOperand, stepResOfTestedTask);
                        break;
                    case "c_text":
                        result = this.testAtomicCondition(StepType.Text, responseType, operator, rightOperand, stepResOfTestedTask);
                        break;
                    default:
                        break;
                }


        }

        return result;

    }

    /**
     * Only equals, notEquals and contains apply; comparisons are case-sensitive.
     */
    private boolean testChoices(Operator operator, String rightOperand, String[] choices) {
        boolean returnValue = false;

        switch (operator) {
            case equals:
                // equals needs exactly one chosen item equal to the value; "red:blue" is not equal
                // to "red" because two items were chosen.
                return !(choices.length != 1 || choices[0].compareTo(rightOperand) != 0);
            case notEquals:
                return (choices.length != 1 || choices[0].compareTo(rightOperand) != 0);
            case contains:
                // contains is a substring test over every item, so "blu" matches "red:blue"
                // through "blue".
                for (String choice : choices) {
                    returnValue |= choice.contains(rightOperand);

                }
                return returnValue;
            default:
                break;
        }

        return false;
    }

    /**
     * Case-sensitive: "Yes" does not equal "yes", and contains is a plain substring check.
     */
    private boolean testText(Operator operator, String rightOperand, String response) {
        switch (operator) {
            case equals:
                return (response.compareTo(rightOperand) == 0);
            case notEquals:
                return (response.compareTo(rightOperand) != 0);
            case contains:
                return response.contains(rightOperand);
            default:
                break;
        }

        return false;
    }

    /**
     * Only equals and notEquals are meaningful for booleans; ordering operators return false.
     */
    private boolean testBoolean(Operator operator, Boolean rightOperand, Boolean response) {
        switch (operator) {
            case equals:
                return (response == rightOperand);
            case notEquals:
                return (response != rightOperand);
            default:
                break;
        }

        return false;
    }

    /**
     * Uses Date.compareTo, so equality needs the same instant down to the millisecond.
     */
    private boolean testDate(Operator operator, Date rightOperand, Date response) {
        switch (operator) {
            case equals:
                return (response.compareTo(rightOperand) == 0);
            case notEquals:
                return (response.compareTo(rightOperand) != 0);
            case greaterThan:
                return (response.compareTo(rightOperand) > 0);
            case greaterThanOrEqualTo:
                return (response.compareTo(rightOperand) >= 0);
            case lessThan:
                return (response.compareTo(rightOperand) < 0);
            case lessThanOrEqualTo:
                return (response.compareTo(rightOperand) <= 0);
            default:
                break;
        }

        return false;
    }

    /**
     * Supports every operator except contains. Inputs are doubles from parsed text or ints of
     * seconds, compared through doubleValue.
     */
    private boolean testNumeric(Operator operator, Number rightOperand, Number response) {
        switch (operator) {
            case equals:
                // Both sides are compared as doubles, so fractional responses keep their
                // fractional part.
                return (response.doubleValue() == rightOperand.doubleValue());
            case notEquals:
                return (response.doubleValue() != rightOperand.doubleValue());
            case greaterThan:
                return (response.doubleValue() > rightOperand.doubleValue());
            case greaterThanOrEqualTo:
                return (response.doubleValue() >= rightOperand.doubleValue());
            case lessThan:
                return (response.doubleValue() < rightOperand.doubleValue());
            case lessThanOrEqualTo:
                return (response.doubleValue() <= rightOperand.doubleValue());
            default:
                break;
        }

        return false;

    }

    /**
     * If any of the branch values cannot be parsed based on the step type, the function will throw with an exception indicating the invalid value
     *
     * @throws InvalidBranchValueFormatException
     */
    @Override
    public void validateBasicBranchingConditionsFormat() throws InvalidBranchValueFormatException {
        // Checks every value of every condition of every trigger against the type of that
        // condition's selector step, and stops at the first invalid one.
        for (String key : triggerById.keySet()) {
            for (Condition condition : triggerById.get(key).conditions) {
                for (int j = 0; j < condition.operators.size(); j++) {
                    // Values are visited by operator index, matching how testTriggerCondition
                    // pairs them.
                    validateBasicConditionFormat(stepTypeById.get(condition.selectorStepId),
                            condition.values.get(j));
                }
            }
        }
    }

    /**
     * A value is valid when it parses the way evaluation would parse it for that step type; step
     * types in the first group always fail.
     */
    private void validateBasicConditionFormat(StepType stepType, String rightOperand) throws InvalidBranchValueFormatException {
        boolean valid = false;

        try {
            // A null stepType throws NullPointerException here; it is caught below, so the method
            // reports "cannot be parsed as null".
            switch (stepType) {
                case Form:
                case FormSection:
                case ImageCapture:
                case Location:
                case Instruction:
                case Completion:
                case ConsentReview:
                case ConsentSection:
                    // these step types cannot be branched on
                    break;
                case Boolean:
                    valid = isValidBool(rightOperand);
                    break;
                case Numeric:
                case IntegerScale:
                case ContinuousScale:
                case TimeInterval:
                    Double.valueOf(rightOperand);
                    valid = true;
                    break;
                case TimeOfDay:
                    dateTimeFormatFactory.secondsFromHourOfDay(rightOperand);
                    valid = true;
                    break;
                case Date:
                    KoinJavaComponent.get(CortexParser.class).dateFromString(rightOperand, DateParseFormat.YYYY_MM_DD);
                    valid = true;
                    break;
                case Autocomplete:
                case Text:
                case TextScale:
                case ValuePicker:
                case Email:
                case ImageChoice:
                case TextChoice:
                case BarcodeScanner:
                case WebView:
                default:
                    valid = true;
                    break;
            }

        } catch (Exception e) {
            // Any parse failure, whether NumberFormatException, ParseException or another
            // exception, counts as an invalid value rather than escaping.
            e.printStackTrace();
            valid = false;
        }

        // The message names the offending value and step type, e.g. "Value: abc cannot be parsed
        // as Numeric".
        if (!valid) {
            throw new InvalidBranchValueFormatException("Value: " + rightOperand + " cannot be parsed as " + stepType);
        }
    }
}
