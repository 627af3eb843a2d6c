package com.lorvirix.axon.model.group;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * represent a Task Assignment
 */

@SuppressWarnings("unused")

public class TaskAssignment extends AxonObject {

    /**
     * Derived from c_schedule in the constructor; getSchedule returns this field, not the instance
     * value.
     */
    public TaskScheduleType type;
    public List<FlowRule> flowRules;

    /**
     * flow rule type
     */

    public enum FlowRuleType {

        /**
         * not defined
         */

        FlowRuleTypeNotDefined,
        /**
         * partial complete
         */

        FlowRuleTypePartialComplete,
        /**
         * completion Success
         */

        FlowRuleTypeCompletionSuccess,
        /**
         * completion Failure
         */

        FlowRuleTypeCompletionFailure     }

    /**
     * task flow schedule type
     */

    public enum TaskScheduleType {

        /**
         * schedule not defined
         */

        TaskFlowScheduleTypeNotDefined,
        /**
         * always available
         */

        TaskFlowScheduleTypeAlwaysAvailable,
        /**
         * only one time
         */

        TaskFlowScheduleTypeOneTime,
        /**
         * run every hour
         */

        TaskFlowScheduleTypeHour,
        /**
         * run daily
         */

        TaskFlowScheduleTypeDay,
        /**
         * run on a calendar day
         */

        TaskFlowScheduleTypeCalendarDay,
        /**
         * run on a calendar week
         */

        TaskFlowScheduleTypeCalendarWeek,
        /**
         * run on a calendar month
         */

        TaskFlowScheduleTypeCalendarMonth
     }

    /**
     * constructor
     *
     * @param instance an object instance
     */

    public TaskAssignment(@NonNull ObjectInstance instance) {

        super(instance);

        flowRules = new ArrayList<>();

        // Unchecked cast; if c_flow_rules holds other element types, the loop below throws
        // ClassCastException.
        final List<DocumentPropertyInstance> rules = (List<DocumentPropertyInstance>) this.instance.valueForPropertyWithName("c_flow_rules");

        // A null or empty c_flow_rules leaves flowRules empty, so hasFlowRules returns false.
        if (rules != null && rules.size() > 0) {

            for (DocumentPropertyInstance rule : rules) {
                final Map<String, PropertyInstance> properties = rule.getValue();
                final FlowRule flowRule = new FlowRule();
                // Each rule must carry c_type and c_dependency; a missing key throws
                // NullPointerException. The type is kept as the raw string and is not checked
                // against FlowRuleType.
                flowRule.setType((String) properties.get("c_type").getValue());
                flowRule.setDependency((Reference) properties.get("c_dependency").getValue());
                flowRules.add(flowRule);
            }

            }

        // The schedule is parsed once here; later changes to c_schedule are not seen by
        // getSchedule.
        this.type = scheduleFromString(this.instance.stringValueWithPropertyName("c_schedule"));

    }

    /**
     * create a flow rule with a type and a dependency
     *
     * @param type a rule type
     * @param reference a reference
     *
     * @return a flow rule
     */

    public static FlowRule flowRuleWithType(String type, Reference reference) {
        // Returns null when type is empty or reference is null; a null type throws
        // NullPointerException instead.
        if (!type.isEmpty() && reference != null) {
            FlowRule flowRule = new FlowRule();
            flowRule.setType(type);
            flowRule.setDependency(reference);
            return flowRule;
        } else {
            return null;
        }
    }

    /**
     * convert the string to a TaskScheduleType
     *
     * @param schedule a string representing ta task schedule
     *
     * @return a TaskScheduleType
     */

    public static TaskScheduleType scheduleFromString(@NonNull String schedule) {

        TaskScheduleType type = TaskScheduleType.TaskFlowScheduleTypeNotDefined;

        // A null schedule gives NotDefined, as does any string matching none of the keys below;
        // matching is exact and case-sensitive, so "Day" gives NotDefined.
        if (schedule == null) {

            return type;

        } else if (schedule.equals("always_available"))
          type = TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable;
         else if (schedule.equals("one_time"))
             type = TaskScheduleType.TaskFlowScheduleTypeOneTime;
         else if (schedule.equals("hour"))
            type = TaskScheduleType.TaskFlowScheduleTypeHour;
        else if (schedule.equals("day"))
            type = TaskScheduleType.TaskFlowScheduleTypeDay;
        else if (schedule.equals("calendar_day"))
            type = TaskScheduleType.TaskFlowScheduleTypeCalendarDay;
        else if (schedule.equals("calendar_week"))
            type = TaskScheduleType.TaskFlowScheduleTypeCalendarWeek;
        else if (schedule.equals("calendar_month"))
            type = TaskScheduleType.TaskFlowScheduleTypeCalendarMonth;
        return type;
    }

    /**
     * convert the schedule type to a string
     *
     * @param type a schedule type
     *
     * @return a string
     */

    public static String stringFromSchedule(@NonNull TaskScheduleType type) {

        // NotDefined maps to "Not Defined", which scheduleFromString turns back into NotDefined,
        // so every value round-trips; for example "calendar_week" gives
        // TaskFlowScheduleTypeCalendarWeek and back.
        String scheduleString = "Not Defined";

        // Switching on a null type throws NullPointerException.
        switch (type) {
            case TaskFlowScheduleTypeNotDefined:
                break;
            case TaskFlowScheduleTypeAlwaysAvailable:
                scheduleString = "always_available";
                break;
            case TaskFlowScheduleTypeOneTime:
                scheduleString = "one_time";
                break;
            case TaskFlowScheduleTypeHour:
                scheduleString = "hour";
                break;
            case TaskFlowScheduleTypeCalendarDay:
                scheduleString = "calendar_day";
                break;
            case TaskFlowScheduleTypeDay:
                scheduleString = "day";
                break;
            case TaskFlowScheduleTypeCalendarWeek:
                scheduleString = "calendar_week";
                break;
            case TaskFlowScheduleTypeCalendarMonth:
                scheduleString = "calendar_month";
                break;
        }

        return scheduleString;
    }

    /**
     * convert a flow rule type to a string
     *
     * @param type a flow rule type
     *
     * @return a string
     */

    public static String stringFromType(FlowRuleType type) {

        // Keys here use hyphens, unlike the underscored schedule keys; "complete-success" maps to
        // FlowRuleTypeCompletionSuccess in typeFromString and back here.
        String stringType = "Not Defined";

        switch (type) {
            case FlowRuleTypeNotDefined:
                break;
            case FlowRuleTypePartialComplete:
                stringType = "partial-complete";
                break;
            case FlowRuleTypeCompletionSuccess:
                stringType = "complete-success";
                break;
            case FlowRuleTypeCompletionFailure:
                stringType = "complete-failure";
                break;
        }

        return stringType;
    }

    /**
     * create a task assignment with an instance
     *
     * @param instance an object instance to create the task assignment with
     *
     * @return a TaskAssignment
     */

    public static TaskAssignment taskAssignmentWithInstance(@NonNull ObjectInstance instance) {
        // Same as calling the constructor; it always returns a new object.
        return new TaskAssignment(instance);
    }

    /**
     * convert a string type to a flow rule type
     *
     * @param type a string of the type
     *
     * @return a flow rule type
     */

    public static FlowRuleType typeFromString(String type) {
        // Null or any unknown string gives FlowRuleTypeNotDefined.
        FlowRuleType flowRuleType = FlowRuleType.FlowRuleTypeNotDefined;

        if (type == null) {
            return flowRuleType;
        } else if (type.equals("partial-complete"))
            flowRuleType = FlowRuleType.FlowRuleTypePartialComplete;
        else if (type.equals("complete-success"))
            flowRuleType = FlowRuleType.FlowRuleTypeCompletionSuccess;
        else if (type.equals("complete-failure"))
            flowRuleType = FlowRuleType.FlowRuleTypeCompletionFailure;

        return flowRuleType;
    }

    /**
     * get the end date
     *
     * @return the task assignment end date
     */

    public Date getEndDate() {
        return instance.dateValueWithPropertyName("c_end_date");
    }

    /**
     * get a group reference
     *
     * @return get a group reference
     */

    public Reference getGroup() {
        return instance.referenceValueWithPropertyName("c_group");
    }

    /**
     * get a notification message
     *
     * @return a notification message
     */

    public String getNotificationMessage() {
        return instance.stringValueWithPropertyName("c_notification_message");
    }

    /**
     * get a notification schedule skip days
     *
     * @return the schedule skip days
     */

    public Number getNotificationScheduleSkipDays() {
        return instance.numberValueWithPropertyName("c_notification_skip");
    }

    /**
     * get ta notification schedule times of the day
     *
     * @return an array of times of the day
     */

    public List<String> getNotificationScheduleTimesOfDay() {
        // Element types are unchecked; they are only checked where the caller reads them.
        return instance.<String>arrayValueForPropertyWithName("c_notification_times");
    }

    /**
     * get a notification state
     *
     * @return notification state
     */

    public boolean getNotificationsActive() {
        return instance.booleanValueWithPropertyName("c_notification_active");
    }

    /**
     * get an array of flow rules
     *
     * @return an array of flow rules
     */

    @NonNull
    public List<FlowRule> getRules() {
        // Returns the live list, never null, since the constructor always creates it.
        return flowRules;
    }

    /**
     * get a TaskFlowScheduleType type
     *
     * @return a TaskFlowScheduleType
     */

    public TaskScheduleType getSchedule() {
        return type;
    }

    /**
     * get a schedule value
     *
     * @return a schedule value
     */

    public Number getScheduleValue() {
        return instance.numberValueWithPropertyName("c_schedule_value");
    }

    /**
     * get a task assignment start period
     *
     * @return a start date
     */

    public Date getStartDate() {
        return instance.dateValueWithPropertyName("c_start_date");
    }

    /**
     * get the assigned task
     *
     * @return a reference to the task
     */

    public Reference getTask() {
        return instance.referenceValueWithPropertyName("c_assignment");
    }

    /**
     * does this flow have an array of rules
     *
     * @return {@code TRUE} if this flow has rules
     */

    public boolean hasFlowRules() {
        // True only when the constructor parsed at least one rule.
        return this.flowRules.size() > 0;
    }

    /**
     * represent a flow rule
     */

    public static class FlowRule {

        public String type;
        public Reference dependency;

        /**
         * set the flow rule type
         *
         * @param type the flow rule type
         */

        private void setType(String type) {
            this.type = type;
        }

        /**
         * get the dependency reference
         *
         * @return a dependency reference
         */

        public Reference getDependency() {
            return dependency;
        }

        /**
         * get a flow rule type
         *
         * @return the flow rule type
         */

        public String getType() {
            return type;
        }

        /**
         * set a dependency
         *
         * @param dependency a dependency reference
         */

        public void setDependency(Reference dependency) {
            this.dependency = dependency;
        }
    }
}
