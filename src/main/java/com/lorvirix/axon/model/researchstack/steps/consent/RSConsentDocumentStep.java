package com.lorvirix.axon.model.researchstack.steps.consent;

import org.researchstack.backbone.R;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.ui.step.layout.ConsentDocumentStepLayout;

/**
 * Replacement for ConsentDocumentStep that holds the consent
 * contents as an HTML string that can be used in the body view.
 * 
 */
public class RSConsentDocumentStep extends QuestionStep {

  /**
   * Stays null until setConsentHTML is called. It is also public, so it can be set without the
   * setter.
   */
  public String html;
  
  public RSConsentDocumentStep(String identifier) {
    super(identifier);
  }
  
  /**
   * @return
   *     {@link ConsentDocumentStepLayout} this is the layout of the step
   */
  @Override
  public Class getStepLayoutClass() {
    return ConsentDocumentStepLayout.class;
  }

  @Override
  public int getStepTitle() {
    // This string comes from the ResearchStack backbone R, not the app's R.
    return R.string.rsb_consent;
  }

  /**
   * @return
   *     the HTML representation of the ConsentDocument
   */
  public String getConsentHTML() {
    return html;
  }

  /**
   * Sets the ConsentDocument HTML.
   *
   * @param html
   *     The HTML representation of the Consent
   */
  public void setConsentHTML(String html) {
    this.html = html;
  }
}
