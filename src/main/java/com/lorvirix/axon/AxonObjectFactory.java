/*
 * Converts raw ObjectInstance records into concrete model objects such as studies, groups, tasks,
 * steps, responses and task assignments. createInstance picks a create* method by comparing the
 * requested class token, and createInstances applies it to each element of a list. Task and step
 * creation read the instance's "c_type" string, map it through TaskType or StepType, and choose a
 * concrete subclass in a switch; a value with no matching case throws
 * InstanceObjectTypeNotFoundException. Every object is built through a nested static Creator
 * subclass whose constructor passes the instance straight to the model's constructor, and the
 * factory holds no state of its own.
 */
package com.lorvirix.axon;

import androidx.annotation.NonNull;

import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException;
import com.lorvirix.axon.exceptions.ObjectCreationException;
import com.lorvirix.axon.model.group.Group;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.step.AutocompleteStep;
import com.lorvirix.axon.model.step.BarcodeScannerStep;
import com.lorvirix.axon.model.step.BooleanStep;
import com.lorvirix.axon.model.step.CompletionStep;
import com.lorvirix.axon.model.step.ConsentReviewStep;
import com.lorvirix.axon.model.step.ConsentSectionStep;
import com.lorvirix.axon.model.step.ContinuousScaleStep;
import com.lorvirix.axon.model.step.DateStep;
import com.lorvirix.axon.model.step.EmailStep;
import com.lorvirix.axon.model.step.FormSectionStep;
import com.lorvirix.axon.model.step.FormStep;
import com.lorvirix.axon.model.step.GoogleFitPermissionsStep;
import com.lorvirix.axon.model.step.ImageCaptureStep;
import com.lorvirix.axon.model.step.ImageChoiceStep;
import com.lorvirix.axon.model.step.InstructionStep;
import com.lorvirix.axon.model.step.IntegerScaleStep;
import com.lorvirix.axon.model.step.LocationStep;
import com.lorvirix.axon.model.step.NumericStep;
import com.lorvirix.axon.model.step.ReviewStep;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.step.StepType;
import com.lorvirix.axon.model.step.TextChoiceStep;
import com.lorvirix.axon.model.step.TextScaleStep;
import com.lorvirix.axon.model.step.TextStep;
import com.lorvirix.axon.model.step.TimeIntervalStep;
import com.lorvirix.axon.model.step.TimeOfDayStep;
import com.lorvirix.axon.model.step.ValuePickerStep;
import com.lorvirix.axon.model.step.WebViewStep;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.axon.model.task.AuthenticationTask;
import com.lorvirix.axon.model.task.ConsentTask;
import com.lorvirix.axon.model.task.EligibilityTask;
import com.lorvirix.axon.model.task.SurveyTask;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.axon.model.task.TaskType;
import com.lorvirix.axon.model.task.active.PredefinedActiveTask;
import com.lorvirix.axon.response.StepResponse;
import com.lorvirix.axon.response.TaskResponse;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so each call's result depends only on the ObjectInstance passed in, and one
 * factory can serve any number of calls.
 */
public class AxonObjectFactory {

    /**
     * Return an instance of a {@link com.lorvirix.axon.model.group.Group}
     *
     * @param groupInstance: the instance to use as base for the group creation.
     * @return a group instance.
     */
    public Group createGroup(@NonNull ObjectInstance groupInstance) {
        // Wraps the instance in GroupCreator, so the caller receives a Group whose state comes
        // entirely from Group's own constructor.
        return new GroupCreator(groupInstance);
    }

    /**
     * Return an instance of the object based on the {@link ObjectInstance} and the class quested.
     *
     * @param type:     The class type to use, it can be a
     *                  {@link com.lorvirix.axon.model.study.Study},
     *                  {@link com.lorvirix.axon.model.group.Group},
     *                  {@link com.lorvirix.axon.model.task.Task},
     *                  {@link com.lorvirix.axon.model.step.Step},
     *                  {@link com.lorvirix.axon.response.TaskResponse},
     *                  {@link com.lorvirix.axon.response.StepResponse},
     *                  {@link com.lorvirix.axon.model.group.TaskAssignment}
     * @param instance: The instance data used to initialize the object.
     * @param <Type>:   The return subclass of the object.
     * @return A subclass of the requested class or NULL.
     */
    public <Type> Type createInstance(@NonNull Class type, @NonNull ObjectInstance instance) throws ObjectCreationException {

        // Any exception from the create* calls below is caught and rethrown as
        // ObjectCreationException. This covers InstanceObjectTypeNotFoundException for an
        // unmatched c_type and any runtime error inside a model constructor. The new exception's
        // message names only the requested type.
        try {
            // Class tokens are compared with ==, so only the exact classes listed match. A
            // subclass token such as SurveyTask.class or TextStep.class matches none of them and
            // falls through to return null.
            if (type == Study.class) {
                return (Type) createStudy(instance);
            } else if (type == Group.class) {
                return (Type) createGroup(instance);
            } else if (type == Task.class) {
                // The concrete subclass comes from the instance's own c_type, not from the token,
                // so asking for Task.class can yield any of the five task Creator types.
                return (Type) createTask(instance);
            } else if (type == Step.class) {
                return (Type) createStep(instance);
            } else if (type == TaskResponse.class) {
                // The (Type) casts are unchecked because of erasure. If the caller's Type does not
                // fit the created object, the ClassCastException is raised at the caller's
                // assignment, not inside this try block.
                return (Type)createTaskResponse(instance);
            } else if (type == StepResponse.class) {
                return (Type)createStepResponse(instance);
            } else if (type == TaskAssignment.class){
                return (Type)createTaskAssignment(instance);
            }
            // A class token that is not handled returns null instead of throwing, and
            // createInstances depends on this to skip such elements.
            return null;
        } catch (Exception e) {
            // type.toString() yields text such as "class com.lorvirix.axon.model.study.Study",
            // which becomes the whole exception message.
            throw new ObjectCreationException("Cannot create class of type " + type.toString());
        }
    }

    /**
     * Return a List of model objects created from the instances.
     *
     * @param type:      the type of each instance.
     * @param instances: the list of instances with their data.
     * @param <Type>:    the return type of each element in the returned list.
     * @return a non null list with the subclasses instances or an empty list.
     */
    public <Type> List<Type> createInstances(@NonNull Class type, @NonNull List<ObjectInstance> instances) throws ObjectCreationException {

        // A new list is created on every call, so the method never returns null even when nothing
        // is converted.
        List<Type> result = new ArrayList<>();
        // A null list is treated like an empty one and returns an empty result.
        if (instances != null) {
            for (ObjectInstance instance : instances) {
                // Conversion is all-or-nothing: the first element that fails throws
                // ObjectCreationException out of the loop, and the elements already converted are
                // discarded with the local list.
                Object object = createInstance(type, instance);
                // Null results are dropped, so the output can be shorter than the input. For
                // example, three instances passed with String.class each return null from
                // createInstance, and the result is an empty list.
                if (object != null) {
                    result.add((Type) object);
                }
            }
        }

        return result;
    }

    /**
     * Return an instance of a subclass of {@link Step} based on its type info.
     *
     * @param stepInstance: the step instance with the type of the step.
     * @return an non null instance of a {@link Step} subclass.
     * @throws InstanceObjectTypeNotFoundException if the instance type was not defined.
     */
    public Step createStep(@NonNull ObjectInstance stepInstance) throws InstanceObjectTypeNotFoundException {

        // Steps use the same "c_type" property as tasks. The string is turned into a StepType
        // before dispatch, and the switch below decides only on that enum value.
        final String type = stepInstance.stringValueWithPropertyName("c_type");
        final StepType stepType = StepType.getStepTypeFromString(type);
        Step result;

        // A switch on a null enum value throws NullPointerException, so only non-null StepType
        // constants without a case reach the default branch.
        switch (stepType) {
            case Autocomplete:
                result = new AutocompleteStepCreator(stepInstance);
                break;
            case BarcodeScanner:
                result = new BarcodeScannerStepCreator(stepInstance);
                break;
            case Boolean:
                result = new BooleanStepCreator(stepInstance);
                break;
            case Completion:
                result = new CompletionStepCreator(stepInstance);
                break;
            case ContinuousScale:
                // ContinuousScale maps to ContinuousStepScaleCreator, which extends
                // ContinuousScaleStep.
                result = new ContinuousStepScaleCreator(stepInstance);
                break;
            case Date:
                result = new DateStepCreator(stepInstance);
                break;
            case Email:
                result = new EmailStepCreator(stepInstance);
                break;
            case Form:
                result = new FormStepCreator(stepInstance);
                break;
            case FormSection:
                result = new FormSectionStepCreator(stepInstance);
                break;
            case ImageCapture:
                result = new ImageCaptureStepCreator(stepInstance);
                break;
            case ImageChoice:
                result = new ImageChoiceStepCreator(stepInstance);
                break;
            case IntegerScale:
                result = new IntegerScaleStepCreator(stepInstance);
                break;
            case Instruction:
                result = new InstructionStepCreator(stepInstance);
                break;
            case Location:
                result = new LocationStepCreator(stepInstance);
                break;
            case Numeric:
                result = new NumericStepCreator(stepInstance);
                break;
            case Text:
                result = new TextStepCreator(stepInstance);
                break;
            case TextChoice:
                result = new TextChoiceStepCreator(stepInstance);
                break;
            case TextScale:
                result = new TextScaleStepCreator(stepInstance);
                break;
            case TimeInterval:
                result = new TimeIntervalStepCreator(stepInstance);
                break;
            case TimeOfDay:
                result = new TimeOfDayStepCreator(stepInstance);
                break;
            case ValuePicker:
                result = new ValuePickerStepCreator(stepInstance);
                break;
            case ConsentSection:
                result = new ConsentSectionStepCreator(stepInstance);
                break;
            case ConsentReview:
                result = new ConsentReviewStepCreator(stepInstance);
                break;
            case GoogleFitPermissions:
                result = new GoogleFitPermissionsStepCreator(stepInstance);
                break;
            case WebView:
                result = new WebViewStepCreator(stepInstance);
                break;
            case ReviewStep:
                result = new ReviewStepCreator(stepInstance);
                break;

            // Any StepType constant without a case here ends in
            // InstanceObjectTypeNotFoundException. A new step kind therefore needs both a case in
            // this switch and a matching Creator subclass below; otherwise every instance of that
            // kind fails and, through createInstance, becomes ObjectCreationException.
            default:
                throw new InstanceObjectTypeNotFoundException();
        }

        // Each case assigns result and breaks, and the only other path throws, so a returned Step
        // is never null.
        return result;
    }

    /**
     * Create a instance of a {@link StepResponse}
     *
     * @param stepResponseInstance: the data used to create the object instance.
     * @return an {@link StepResponse} instance.
     */
    public StepResponse createStepResponse(ObjectInstance stepResponseInstance) {
        // There is no type dispatch here, so every instance becomes a plain StepResponse whatever
        // its contents.
        return new StepResponseCreator(stepResponseInstance);
    }

    /**
     * Return an instance of a {@link Study}
     *
     * @param studyInstance: the instance to use as base for the study creation.
     * @return a study instance.
     */
    public Study createStudy(@NonNull ObjectInstance studyInstance) {
        // Like createGroup, this performs no checks; whatever Study's constructor does with the
        // instance decides the outcome.
        return new StudyCreator(studyInstance);
    }

    /**
     * Return an instance of a {@link Task} based on its type.
     *
     * @param instance: The instance with info for the task creation.
     * @return A subclass instance of {@link Task}.
     */
    public Task createTask(@NonNull ObjectInstance instance) throws InstanceObjectTypeNotFoundException {
        // Reads the same "c_type" key as createStep, but maps it with TaskType, so the same string
        // can mean different things for a task and a step.
        final String type = instance.stringValueWithPropertyName("c_type");
        final TaskType taskType = TaskType.getTaskTypeFromString(type);
        Task result;
        // Only the five TaskType cases below are handled. Any other non-null TaskType reaches the
        // default and throws, and a null TaskType makes the switch itself throw
        // NullPointerException.
        switch (taskType) {
            case Eligibility:
                result = new EligibilityTaskCreator(instance);
                break;
            case Consent:
                result = new ConsentTaskCreator(instance);
                break;
            case Survey:
                result = new SurveyTaskCreator(instance);
                break;
            case PredefinedActiveTask:
                result = new PredefinedActiveTaskCreator(instance);
                break;
            case Authentication:
                result = new AuthenticationTaskCreator(instance);
                break;
            // Reached when the TaskType has no case here. Through createInstance, this becomes
            // ObjectCreationException with the message "Cannot create class of type class
            // ...Task".
            default:
                throw new InstanceObjectTypeNotFoundException();
        }
        return result;
    }

    /**
     * Return an instance of a {@link TaskAssignment}
     * @param taskAssignmentInstance: the instance to use as base for the task assignment creation.
     * @return a task assignment instance.
     */
    public TaskAssignment createTaskAssignment(ObjectInstance taskAssignmentInstance) {
        // Always wraps the instance in a TaskAssignmentCreator, with no dispatch on c_type.
        return new TaskAssignmentCreator(taskAssignmentInstance);
    }

    /**
     * Return an instance of a {@link TaskResponse}
     * @param taskResponseInstance: The instance with info for the task response creation.
     * @return The new {@link TaskResponse} instance.
     */
    public TaskResponse createTaskResponse(ObjectInstance taskResponseInstance){
        // Always wraps the instance in a TaskResponseCreator; as with step responses, no subtype
        // is chosen.
        return new TaskResponseCreator(taskResponseInstance);
    }

    /**
     * Concrete subclasses used to instantiate the model types.
     */

    public static class GroupCreator extends Group {
        /**
         * Each Creator below only forwards its instance to the superclass constructor and adds no
         * fields or overrides, so it behaves exactly like its model class. instanceof checks
         * against the model type succeed, while getClass() returns the Creator class.
         */
        public GroupCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class StudyCreator extends Study {
        public StudyCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    /**
     * Used by createStepResponse, and so by createInstance and createInstances when they are given
     * StepResponse.class.
     */
    public static class StepResponseCreator extends StepResponse {
        public StepResponseCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class TaskResponseCreator extends TaskResponse {
        public TaskResponseCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class TaskAssignmentCreator extends TaskAssignment {
        public TaskAssignmentCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    /**
     * The task Creators from here on are the targets of createTask's switch, one for each of its
     * five TaskType cases.
     */
    public static class EligibilityTaskCreator extends EligibilityTask {
        public EligibilityTaskCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class ConsentTaskCreator extends ConsentTask {
        public ConsentTaskCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class SurveyTaskCreator extends SurveyTask {
        public SurveyTaskCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class PredefinedActiveTaskCreator extends PredefinedActiveTask {
        public PredefinedActiveTaskCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class AuthenticationTaskCreator extends AuthenticationTask {
        public AuthenticationTaskCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    /**
     * The step Creators from here to the end are the targets of createStep's switch, one for each
     * of its StepType cases.
     */
    public static class AutocompleteStepCreator extends AutocompleteStep {
        public AutocompleteStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class BarcodeScannerStepCreator extends BarcodeScannerStep {
        public BarcodeScannerStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class BooleanStepCreator extends BooleanStep {
        public BooleanStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class CompletionStepCreator extends CompletionStep {
        public CompletionStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    /**
     * Built only for the ContinuousScale case; its name orders the words differently from the
     * ContinuousScaleStep class it extends.
     */
    public static class ContinuousStepScaleCreator extends ContinuousScaleStep {
        public ContinuousStepScaleCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class DateStepCreator extends DateStep {
        public DateStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class EmailStepCreator extends EmailStep {
        public EmailStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class FormStepCreator extends FormStep {
        public FormStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class FormSectionStepCreator extends FormSectionStep {
        public FormSectionStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class ImageCaptureStepCreator extends ImageCaptureStep {
        public ImageCaptureStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class ImageChoiceStepCreator extends ImageChoiceStep {
        public ImageChoiceStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class IntegerScaleStepCreator extends IntegerScaleStep {
        public IntegerScaleStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class InstructionStepCreator extends InstructionStep {
        public InstructionStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class LocationStepCreator extends LocationStep {
        public LocationStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class NumericStepCreator extends NumericStep {
        public NumericStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class TextStepCreator extends TextStep {
        public TextStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class TextChoiceStepCreator extends TextChoiceStep {
        public TextChoiceStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class TextScaleStepCreator extends TextScaleStep {
        public TextScaleStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class TimeIntervalStepCreator extends TimeIntervalStep {
        public TimeIntervalStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class TimeOfDayStepCreator extends TimeOfDayStep {
        public TimeOfDayStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class ValuePickerStepCreator extends ValuePickerStep {
        public ValuePickerStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class ConsentSectionStepCreator extends ConsentSectionStep {
        public ConsentSectionStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class ConsentReviewStepCreator extends ConsentReviewStep {
        public ConsentReviewStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class GoogleFitPermissionsStepCreator extends GoogleFitPermissionsStep {
        public GoogleFitPermissionsStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    public static class WebViewStepCreator extends WebViewStep {
        public WebViewStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }

    /**
     * Built for the ReviewStep case, the last case before the switch's default in createStep.
     */
    public static class ReviewStepCreator extends ReviewStep {
        public ReviewStepCreator(@NonNull ObjectInstance objectInstance) {
            super(objectInstance);
        }
    }
}
