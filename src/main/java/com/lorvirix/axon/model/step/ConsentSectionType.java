/*
 * Maps the consent section names stored in step data to numbered enum constants, using -1 for a
 * missing or unknown name.
 */
package com.lorvirix.axon.model.step;

/**
 * Represents the possible types of consent document sections.
 *
 */
public enum ConsentSectionType {

    ConsentSectionTypeNotSpecified(-1),
    ConsentSectionTypeOverview(0),
    ConsentSectionTypeDataGathering(1),
    ConsentSectionTypePrivacy(2),
    ConsentSectionTypeDataUse(3),
    ConsentSectionTypeTimeCommitment(4),
    ConsentSectionTypeSurveys(5),
    ConsentSectionTypeTasks(6),
    ConsentSectionTypeWithdrawal(7);

    /**
     * Values run from -1 for not specified up to 7. isValid relies on Overview and Withdrawal
     * being the low and high ends of this range.
     */
    public int numVal;

    ConsentSectionType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Matching is exact and case-sensitive, so "Privacy" and " privacy" fall through to
     * ConsentSectionTypeNotSpecified, just as null and empty input do.
     */
    public static ConsentSectionType getSectionTypeFromString(String sectionTypeString) {
        if (sectionTypeString == null || sectionTypeString.length() == 0) {
            return ConsentSectionTypeNotSpecified;
        }
        else if (sectionTypeString.equals("overview")) {
            return ConsentSectionTypeOverview;
        }
        else if (sectionTypeString.equals("data_gathering")) {
            return ConsentSectionTypeDataGathering;
        }
        else if (sectionTypeString.equals("privacy")) {
            return ConsentSectionTypePrivacy;
        }
        else if (sectionTypeString.equals("data_use")) {
            return ConsentSectionTypeDataUse;
        }
        else if (sectionTypeString.equals("time_commitment")) {
            return ConsentSectionTypeTimeCommitment;
        }
        else if (sectionTypeString.equals("surveys")) {
            return ConsentSectionTypeSurveys;
        }
        else if (sectionTypeString.equals("tasks")) {
            return ConsentSectionTypeTasks;
        }
        else if (sectionTypeString.equals("withdrawal")) {
            return ConsentSectionTypeWithdrawal;
        }
        else {
            return ConsentSectionTypeNotSpecified;
        }
    }

    /**
     * Checks the StepType's number against this enum's range of 0 to 7. A StepType numbered 3
     * passes, while one numbered -1 or 8 fails.
     */
    public static boolean isValid(StepType stepType) {
        return ((stepType.getNumVal() >= ConsentSectionTypeOverview.getNumVal()) &&
                (stepType.getNumVal() <= ConsentSectionTypeWithdrawal.getNumVal()));
    }
}
