/*
 * Kinds of download; retryInternal picks the re-download method by this value.
 */
package com.lorvirix.axon.flask.resourcesmanager;

public enum DownloadItemType{
    asset,
    consentPdf,
    organizationLogo,
    studyLogo
}
