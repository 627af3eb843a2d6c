/*
 * Turns a Lorvirix consent task and its step list into a runnable ResearchStack task. The public
 * entry point first builds a ConsentDocument from the section and review steps. That document then
 * drives the visual section screens, the personal-info form and the signature step, and the last
 * two read its first signature. Converted steps keep their input order, with RSConsentDocumentStep
 * entries replaced by visual steps matched by id. With branches, parallel lists of step ids and
 * types go to an AxonBranchManager; otherwise a plain OrderedTask is returned.
 * getConsentPersonalInfoFormStep is public and static, so it can build the form without a
 * document.
 */
package com.lorvirix.axon.model.researchstack;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.R;
import com.lorvirix.axon.managers.branch.AxonBranchManager;
import com.lorvirix.axon.model.researchstack.steps.consent.RSConsentDocumentStep;
import com.lorvirix.axon.model.researchstack.steps.consent.RSConsentSignatureStep;
import com.lorvirix.axon.model.researchstack.tasks.BranchManagedTask;
import com.lorvirix.axon.model.step.ConsentReviewStep;
import com.lorvirix.axon.model.step.ConsentSectionStep;
import com.lorvirix.axon.model.step.ConsentSectionType;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.step.StepType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.researchstack.backbone.answerformat.BirthDateAnswerFormat;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.model.ConsentDocument;
import org.researchstack.backbone.model.ConsentSection;
import org.researchstack.backbone.model.ConsentSignature;
import org.researchstack.backbone.step.ConsentDocumentStep;
import org.researchstack.backbone.step.ConsentSignatureStep;
import org.researchstack.backbone.step.ConsentVisualStep;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.step.layout.ConsentSignatureStepLayout;
import org.researchstack.backbone.utils.LocaleUtils;

/**
 * Builds a ResearchStack consent task from Lorvirix consent steps: visual section screens, a review
 * document, a name and birth-date form and a signature step.
 */
public class RSConsentConverter {

    public static final String ID_VISUAL_CONSENT_STEP = "VisualConsentStep";
    public static final String ID_SIGNATURE = "signature";
    /**
     * Ids of the personal-info form and its question steps; the form's id is also appended to the
     * branch manager's id list.
     */
    public static final String ID_FORM = "user_info_form";
    public static final String ID_FORM_FIRST_NAME = "user_info_form_first_name";
    public static final String ID_FORM_LAST_NAME = "user_info_form_last_name";
    public static final String ID_FORM_DOB = "user_info_form_dob";

    /**
     * Output order is the converted steps in input order, then the review document, then the form,
     * then the signature. Consent document steps are swapped for visual steps and signature steps
     * are dropped. The task is branch-managed only when the Lorvirix task has at least one branch.
     */
    public Task createRSConsentTaskFromMDConsentTask(Context context,
                                                    final com.lorvirix.axon.model.task.Task branchManagedTask,
                                                    final List<Step> steps) {

        // The document is built first because the form and signature steps read their requirements
        // from its first signature. Without a ConsentReviewStep in steps this call throws a
        // NullPointerException.
        final ConsentDocument consentDocument = createRSConsentDocumentStepsFromMDSteps(branchManagedTask.getName(), steps);
        // A null branch list and an empty one both lead to a plain OrderedTask.
        final boolean hasBranches = branchManagedTask.getBranches() != null && branchManagedTask.getBranches().size() > 0;
        final RSStepConverter converter = new RSStepConverter();
        final List<org.researchstack.backbone.step.Step> listRSSteps = converter.convertLorvirixStepsToRsSteps(steps);

        // Visual step i pairs document section i with the i-th collected section id; both come
        // from the ConsentSectionStep entries in input order.
        final List<org.researchstack.backbone.step.Step> rsVisualSteps = createRSVisualSteps(consentDocument, consentSectionIdsFromMDSteps(steps));

        final ConsentDocumentStep documentStep = convertRSConsentReviewStepFromMD(context, steps);
        final org.researchstack.backbone.step.Step formStep = convertRSUserInfoFormFromMD(context, consentDocument);
        final org.researchstack.backbone.step.Step consentSigStep = convertRSConsentSignatureStepFromMD(context, consentDocument);

        // swap out visual steps
        final List<org.researchstack.backbone.step.Step> rsSteps = new ArrayList<>();
        // A document step with no visual step of the same id (ignoring case) is dropped. Every
        // converted signature step is dropped because a single signature step is appended at the
        // end. Example: [intro, sectionA, sig] becomes [intro, visual sectionA], then gets the
        // review document, the form and the signature.
        for (final org.researchstack.backbone.step.Step step : listRSSteps) {
            if (step instanceof RSConsentDocumentStep) {
                for (final org.researchstack.backbone.step.Step visualStep: rsVisualSteps) {
                    if (visualStep.getIdentifier().equalsIgnoreCase(step.getIdentifier())) {
                        rsSteps.add(visualStep);
                        break;
                    }
                }
            } else if (!(step instanceof RSConsentSignatureStep))
                rsSteps.add(step);
        }

        // add consent doc, form, and signature to the list
        rsSteps.add(documentStep);
        // The document built above always requires a name and a signature image, so in this flow
        // the form and signature steps are produced; the null checks matter only for other
        // documents.
        if (formStep != null)       rsSteps.add(formStep);
        if (consentSigStep != null) rsSteps.add(consentSigStep);

        if (hasBranches) {

            // Ids and types are parallel lists: index i of one must describe the same step as
            // index i of the other, so each pair below is appended together.
            List<StepType> listStepTypes = new ArrayList<>();
            List<String> listStepIds = new ArrayList<>();

            // Every Lorvirix step is listed here, including signature steps left out of rsSteps.
            // The review document needs no extra entry because it reuses the review step's id.
            for (Step s : steps) {
                listStepTypes.add(s.getType());
                listStepIds.add(s.getId().stringRepresentation());
            }

            if (formStep != null) {
                listStepIds.add(formStep.getIdentifier());
                listStepTypes.add(StepType.Form);
            }

            if (consentSigStep != null) {
                listStepIds.add(consentSigStep.getIdentifier());
                // The signature step is registered under StepType.ConsentReview.
                listStepTypes.add(StepType.ConsentReview);
            }

            final AxonBranchManager branchManager =
                    new AxonBranchManager(listStepIds, listStepTypes, branchManagedTask.getBranches());
            // Both task kinds use the Lorvirix task's id as their identifier.
            return new BranchManagedTask(branchManagedTask.getId().stringRepresentation(), rsSteps, branchManager);

        } else {
            return new OrderedTask(branchManagedTask.getId().stringRepresentation(), rsSteps);
        }

    }

    /**
     * Returns section step ids in input order, and an empty list for null or empty input; a step
     * whose id string is null is left out.
     */
    private List<String> consentSectionIdsFromMDSteps(final List<Step> steps) {
        final List<String> list = new LinkedList<>();
        if (steps != null && steps.size() != 0) {
            for (final Step step : steps) {
                if (step instanceof ConsentSectionStep) {
                    final String id = step.getId().stringRepresentation();
                    if (id != null)
                        list.add(id);
                }
            }
        }
        return list;
    }

    /**
     * Returns null when the first signature requires neither a name nor a birth date.
     */
    @Nullable
    private FormStep convertRSUserInfoFormFromMD(@Nullable final Context context, @NonNull final ConsentDocument consentDocument) {
        return getConsentPersonalInfoFormStep(
                context,
                consentDocument.getSignature(0).requiresName(),
                consentDocument.getSignature(0).requiresBirthDate());
    }

    @Nullable
    private ConsentSignatureStep convertRSConsentSignatureStepFromMD(final Context context,
                                                                    final ConsentDocument consentDocument) {
        // Only the first signature is consulted; when it needs no signature image no signature
        // step is made.
        if (consentDocument.getSignature(0).requiresSignatureImage()) {
            final ConsentSignatureStep consentSignatureStep = new ConsentSignatureStep(ID_SIGNATURE);
            consentSignatureStep.setTitle(LocaleUtils.getLocalizedString(context, R.string.rsb_consent_signature_title));
            consentSignatureStep.setText(LocaleUtils.getLocalizedString(context, R.string.rsb_consent_signature_instruction));
            // The date shown with the signature follows the first signature's date format string.
            consentSignatureStep.setSignatureDateFormat(consentDocument.getSignature(0).getSignatureDateFormatString());
            consentSignatureStep.setStepLayoutClass(ConsentSignatureStepLayout.class);
            return consentSignatureStep;
        } else return null;
    }

    /**
     * steps must contain a ConsentReviewStep, or reviewStep.getId() throws; if there are several,
     * the last one is used.
     */
    private ConsentDocumentStep convertRSConsentReviewStepFromMD(@NonNull final Context context, @NonNull final List<Step> steps) {

        // Section steps are kept in input order for building the document body when the review has
        // no HTML of its own. If several review steps exist, the last one wins.
        List<ConsentSectionStep> mdSteps = new ArrayList<>();
        ConsentReviewStep reviewStep = null;

        for (final Step step : steps) {
            if (step instanceof ConsentReviewStep) {
                reviewStep = (ConsentReviewStep) step;
            } else if (step instanceof ConsentSectionStep) {
                mdSteps.add((ConsentSectionStep) step);
            }
        }

        final ConsentDocumentStep consentReviewStep = new ConsentDocumentStep(reviewStep.getId().stringRepresentation());

        final StringBuilder sb = new StringBuilder();
        // The review page is one HTML string: a padded header div, a centred h1 title from the
        // review's text, or its name when the text is null, then the body.
        final String html = "</br><div style=\"padding: 10px 10px 10px 10px;\" class='header'>";
        sb.append(html);
        final String title = String.format("<h1 style=\"text-align: center; font-family:sans-serif-light;\">%1$s</h1>", reviewStep.getText() != null ? reviewStep.getText() : reviewStep.getName());
        sb.append(title);
        // Review HTML, when present, replaces the whole section-built body.
        if (reviewStep.hasHtmlReviewContent()) {
            sb.append(reviewStep.getHtmlReviewContent());
            sb.append("</div></br>");
        } else {
            for (ConsentSectionStep section : mdSteps) {
                // Sections marked to be left out of the document add nothing to the review page.
                if (section.shouldOmitFromDocument()) continue;
                // The formal title is used when it is non-null and non-empty; otherwise the plain
                // title, which may itself be null.
                final String sectionTitle = section.getFormalTitle() != null && !section.getFormalTitle().isEmpty() ? section.getFormalTitle() : section.getTitle();
                // The paragraph text falls back in order: non-empty HTML content, then content if
                // non-null, then text. For example, empty HTML and null content give the section's
                // text.
                final String summary = section.getHtmlContent() != null && !section.getHtmlContent().isEmpty() ? section.getHtmlContent() : section.getContent() != null ? section.getContent() : section.getText();
                // A section whose title and summary both end up null adds no markup.
                if (sectionTitle != null) {
                    sb.append(String.format("<h2 style=\"text-align: left; font-family:sans-serif-light;\">%1$s</h2>", sectionTitle));
                }
                if (summary != null) {
                    sb.append(String.format("<p style=\"text-align: left\">%1$s</p>", summary));
                }
            }
            sb.append("</div></br>");
        }

        consentReviewStep.setConsentHTML(sb.toString());
        final String reason = reviewStep.getReason();
        // The confirm message is the review's reason, or the localized default when the reason is
        // null or empty.
        consentReviewStep.setConfirmMessage(reason != null && !reason.isEmpty() ? reason : LocaleUtils.getLocalizedString(context, R.string.md_default_consent_reason));

        return consentReviewStep;
    }

    /**
     * The document title is the task name. One section is made per ConsentSectionStep in input
     * order, and the review's HTML is copied when present. Exactly one signature is added.
     */
    private ConsentDocument createRSConsentDocumentStepsFromMDSteps(@NonNull final String title, final @NonNull List<Step> steps) {

        final ConsentDocument consentDocument = new ConsentDocument();
        consentDocument.setTitle(title);

        final List<ConsentSection> RSSections = new LinkedList<>();
        List<ConsentSectionStep> mdSteps = new ArrayList<>();
        ConsentReviewStep reviewStep = null;

        for (final Step step : steps) {
            if (step instanceof ConsentReviewStep) {
                reviewStep = (ConsentReviewStep) step;
            } else if (step instanceof ConsentSectionStep) {
                mdSteps.add((ConsentSectionStep) step);
            }
        }

        for (ConsentSectionStep section : mdSteps) {
            // Section types with no explicit counterpart map to Custom.
            final ConsentSection.Type sectionType = getResearchStackConsentSectionType(section.getSectionType());
            final ConsentSection mSectionStep = new ConsentSection(sectionType);
            mSectionStep.setTitle(section.getTitle());
            mSectionStep.setFormalTitle(section.getFormalTitle());
            mSectionStep.setSummary(section.getSummary());
            mSectionStep.setCustomLearnMoreButtonTitle(section.getCustomLearnMoreButtonText());
            mSectionStep.setCustomImageName(section.getCustomImagePath());
            mSectionStep.setContentUrl(section.getContentURL());
            mSectionStep.setContent(section.getContent());
            mSectionStep.setHtmlContent(section.getHtmlContent());
            RSSections.add(mSectionStep);
        }

        consentDocument.setSections(RSSections);

        // The review step must exist here; a list without one throws a NullPointerException.
        if (reviewStep.hasHtmlReviewContent()) {
            consentDocument.setHtmlReviewContent(reviewStep.getHtmlReviewContent());
        }

        // The single participant signature requires a name and a signature image, so the form
        // always asks for first and last name; birth date is left at the library default.
        final ConsentSignature signature = new ConsentSignature("Participant", "Participant", null);
        signature.setRequiresName(true);
        signature.setRequiresSignatureImage(true);
        consentDocument.addSignature(signature);

        return consentDocument;

    }

    /**
     * One visual step is made per document section, with its id taken from consentSectionIds at
     * the same index. A list shorter than the sections throws IndexOutOfBoundsException.
     */
    private List<org.researchstack.backbone.step.Step> createRSVisualSteps(ConsentDocument consentDocument, List<String> consentSectionIds) {

        final List<org.researchstack.backbone.step.Step> listSteps = new ArrayList<>();
        final int sectionsSize = consentDocument.getSections().size();

        for (int i = 0; i < sectionsSize; i++) {
            final ConsentSection section = consentDocument.getSections().get(i);
            final ConsentVisualStep step = new ConsentVisualStep(consentSectionIds.get(i));
            step.setSection(section);
            listSteps.add(step);
        }

        return listSteps;
    }

    @Nullable
    public static FormStep getConsentPersonalInfoFormStep(Context context,
                                                          boolean shouldIncludeName,
                                                          boolean shouldIncludeDob) {

        // Returns null when neither part is requested. Otherwise the form holds first- and
        // last-name text questions, a birth-date question, or all three, in that order.
        if (!shouldIncludeName && !shouldIncludeDob) {
            return null;
        }

        final List<QuestionStep> formSteps = new ArrayList<>();

        if (shouldIncludeName) {
            // With a null context the English fallback labels are used.
            String placeholderText = "First Name";
            if (context != null) {
                placeholderText = LocaleUtils.getLocalizedString(context,
                        R.string.rsb_name_first);
            }
            TextAnswerFormat textAnswer = new TextAnswerFormat();
            QuestionStep firstNameStep = new QuestionStep(ID_FORM_FIRST_NAME,
                    placeholderText,
                    textAnswer);
            formSteps.add(firstNameStep);

            placeholderText = "Last Name";
            if (context != null) {
                placeholderText = LocaleUtils.getLocalizedString(context,
                        R.string.rsb_name_last);
            }
            textAnswer = new TextAnswerFormat();
            QuestionStep lastNameStep = new QuestionStep(ID_FORM_LAST_NAME,
                    placeholderText,
                    textAnswer);
            formSteps.add(lastNameStep);
        }

        if (shouldIncludeDob) {
            final Calendar currentTime = Calendar.getInstance();
            currentTime.add(Calendar.YEAR, -18);
            final BirthDateAnswerFormat dobAnswer = new BirthDateAnswerFormat(null, 18, 0);

            String placeholderText = "Date of birth";
            if (context != null) {
                placeholderText = LocaleUtils.getLocalizedString(context,
                        R.string.rsb_consent_dob_full);
            }
            final QuestionStep dobStep = new QuestionStep(ID_FORM_DOB, placeholderText, dobAnswer);
            formSteps.add(dobStep);
        }

        String title = "Consent";
        if (context != null) {
            title = LocaleUtils.getLocalizedString(context, R.string.rsb_consent);
        }
        // The form has empty body text and is not optional, so it cannot be skipped.
        final FormStep formStep = new FormStep(ID_FORM, title, "");
        formStep.setOptional(false);
        formStep.setFormSteps(formSteps);
        return formStep;
    }

    private ConsentSection.Type getResearchStackConsentSectionType(ConsentSectionType lorvirixSectionType) {
        // Every unlisted enum value maps to Custom. A null type throws a NullPointerException, as
        // switching on a null enum does.
        switch (lorvirixSectionType) {
            case ConsentSectionTypeOverview:
                return ConsentSection.Type.Overview;
            case ConsentSectionTypeDataGathering:
                return ConsentSection.Type.DataGathering;
            case ConsentSectionTypePrivacy:
                return ConsentSection.Type.Privacy;
            case ConsentSectionTypeDataUse:
                return ConsentSection.Type.DataUse;
            case ConsentSectionTypeTimeCommitment:
                return ConsentSection.Type.TimeCommitment;
            case ConsentSectionTypeSurveys:
                return ConsentSection.Type.StudySurvey;
            case ConsentSectionTypeTasks:
                return ConsentSection.Type.StudyTasks;
            case ConsentSectionTypeWithdrawal:
                return ConsentSection.Type.Withdrawing;
            default:
                return ConsentSection.Type.Custom;
        }
    }
}
