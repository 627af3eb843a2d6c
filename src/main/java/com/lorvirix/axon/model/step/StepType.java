/*
 * Enumerates the kinds of step, each with a fixed numeric code from -1 to 26, and turns the c_type
 * string stored on a step into one of them. Parsing falls back to Unknown whenever the string is
 * null or not recognised. isValid then tells whether a parsed type has a code in the accepted
 * range.
 */
package com.lorvirix.axon.model.step;

public enum StepType {
    Unknown(-1),
    Boolean(0),
    Completion(1),
    ContinuousScale(2),
    Date(3),
    Email(4),
    Form(5),
    FormSection(6),
    ImageChoice(7),
    IntegerScale(8),
    Instruction(9),
    Location(10),
    Numeric(11),
    Text(12),
    TextChoice(13),
    TextScale(14),
    TimeInterval(15),
    TimeOfDay(16),
    ValuePicker(17),
    ConsentSection(18),
    ConsentReview(19),
    ImageCapture(20),
    Autocomplete(21),
    GoogleFitPermissions(22),
    BarcodeScanner(23),
    WebView(24),
    ReviewStep(25),
    ReviewStepHeader(26);

    /**
     * The numeric code given to each constant by its constructor and returned by getNumVal.
     */
    public int numVal;

    StepType(int numVal) {
        this.numVal = numVal;
    }
    /**
     * Compares typeString exactly and case-sensitively against each known name, so "Boolean" or
     * "text " yields Unknown. Some names differ from the constant: "datetime" gives Date,
     * "section" gives FormSection, "document_section" gives ConsentSection and
     * "health_kit_permissions" gives GoogleFitPermissions. No string gives ReviewStepHeader.
     */
    public static StepType getStepTypeFromString(String typeString){
        StepType retVal = StepType.Unknown;
        // A step with no c_type stored ends up here and is treated as Unknown.
        if(typeString == null){
            return retVal;
        }
        else if(typeString.equals("autocomplete_text")){
            retVal = StepType.Autocomplete;
        }
        else if(typeString.equals("barcode_scanner")){
            retVal = StepType.BarcodeScanner;
        }
        else if(typeString.equals("boolean")){
            retVal = StepType.Boolean;
        }
        else if(typeString.equals("completion")){
            retVal = StepType.Completion;
        }
        else if(typeString.equals("continuous_scale")){
            retVal = StepType.ContinuousScale;
        }
        else if(typeString.equals("datetime")){
            retVal = StepType.Date;
        }
        else if(typeString.equals("email")){
            retVal = StepType.Email;
        }
        else if(typeString.equals("form")){
            retVal = StepType.Form;
        }
        else if(typeString.equals("section")){
            retVal = StepType.FormSection;
        }
        else if(typeString.equals("image_capture")){
            retVal = StepType.ImageCapture;
        }
        else if(typeString.equals("image_choice")){
            retVal = StepType.ImageChoice;
        }
        else if(typeString.equals("integer_scale")){
            retVal = StepType.IntegerScale;
        }
        else if(typeString.equals("instruction")){
            retVal = StepType.Instruction;
        }
        else if(typeString.equals("location")){
            retVal = StepType.Location;
        }
        else if(typeString.equals("numeric")){
            retVal = StepType.Numeric;
        }
        else if(typeString.equals("text")){
            retVal = StepType.Text;
        }
        else if(typeString.equals("text_choice")){
            retVal = StepType.TextChoice;
        }
        else if(typeString.equals("text_scale")){
            retVal = StepType.TextScale;
        }
        else if(typeString.equals("time_interval")){
            retVal = StepType.TimeInterval;
        }
        else if(typeString.equals("time_of_day")){
            retVal = StepType.TimeOfDay;
        }
        else if(typeString.equals("value_picker")){
            retVal = StepType.ValuePicker;
        }
        else if(typeString.equals("document_section")){
            retVal = StepType.ConsentSection;
        }
        else if(typeString.equals("consent_review")){
            retVal = StepType.ConsentReview;
        }
        else if(typeString.equals("health_kit_permissions")){
            retVal = StepType.GoogleFitPermissions;
        }
        else if(typeString.equals("web_view")){
            retVal = StepType.WebView;
        }
        else if (typeString.equals("review")){
            retVal = StepType.ReviewStep;
        }
        return retVal;
    }

    /**
     * Accepts codes from 0 up to ReviewStep's 25. Unknown (-1) and ReviewStepHeader (26) both
     * return false, and a null argument throws a NullPointerException.
     */
    public static boolean isValid(StepType stepType){
        return (stepType.getNumVal() > StepType.Unknown.getNumVal() && stepType.getNumVal() <= StepType.ReviewStep.getNumVal());
    }

    public int getNumVal() {
        return this.numVal;
    }
}
