/*
 * Downloads study files and keeps per-round counts to choose between success, another round or
 * failure. processResources stores the listener and rebuilds the resource and information lists
 * from the study's document sections, queueing each asset and icon download. It then reads the
 * configuration and queues the logos and the consent PDF. Each queued file becomes a DownloadItem
 * in fileToItemMap and raises requestCount, and each answer marks its item and lowers the count.
 * The answer that brings the count to zero decides the round, and retryInternal re-requests the
 * failed items as a new round.
 */
package com.lorvirix.axon.flask.resourcesmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.lorvirix.axon.flask.exceptions.FileStorageException;
import com.lorvirix.axon.flask.models.Resource;
import com.lorvirix.axon.flask.models.StudyConfiguration;
import com.lorvirix.axon.flask.utils.AppUtils;
import com.lorvirix.axon.flask.utils.MDLog;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.cortex.api.ApiClient;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.contextobjects.BooleanPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads and processes all study related resources into the internal storage directory so
 * that they can be quickly accessed without waiting on downloading them each time
 * <p>
 * The resources manager retries failed downloads up to {@link ResourcesManagerImpl#MAX_RETRY_COUNT}
 * times before notifying the failure callback. If every request of a round fails and there were at
 * least {@link ResourcesManagerImpl#FAIL_NET_COUNT} requests, failure is notified right away.
 * </p>
 */
public class ResourcesManagerImpl implements ResourcesManager {

    public static final String TAG = "ResourcesManagerImpl";

    public final Context context;
    public final ApiClient apiClient;

    // Max number of download rounds for failed resources
    public static final int MAX_RETRY_COUNT = 3;

    // Min request count for which an all-failed round is reported without retrying
    public static final int FAIL_NET_COUNT = 3;
    /**
     * Rounds run since the last retry() or processResources with no request pending; reset()
     * leaves it unchanged.
     */
    public int retryCount;
    public StudyConfiguration studyConfiguration;
    /**
     * Filled in place by initializeResources, so the list returned by getStudyResources is cleared
     * and refilled rather than replaced.
     */
    public ArrayList<Resource> studyResources;
    public ArrayList<Resource> studyInformation;
    /**
     * Download callbacks read this field when a round ends, so they use whichever listener was
     * stored last.
     */
    public ResourcesDownloadListener resourcesDownloadListener;
    /**
     * Keyed by file name, so two downloads with the same name share one entry. The map is not
     * cleared when a failure is reported, so retry() can find the failed items.
     */
    public Map<String, DownloadItem> fileToItemMap;
    /**
     * Counts requests still awaiting an answer; the callback that brings it to zero ends the
     * round.
     */
    public AtomicInteger requestCount;
    /**
     * Totals for the current round only; resetCounters zeroes them before each retry and each
     * processResources with no request pending.
     */
    public int totalRequestCount;
    /**
     * Counts failures in this round; it is compared with totalRequestCount to detect a round in
     * which every request failed.
     */
    public int totalFailCount;

    public ResourcesManagerImpl(final Context context, final ApiClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
        this.studyResources = new ArrayList<>();
        this.studyInformation = new ArrayList<>();
        this.fileToItemMap = new ConcurrentHashMap<>();
        this.requestCount = new AtomicInteger();

        // Runs after the map and counter are created, because resetCounters clears them.
        resetCounters();
    }

    /**
     * Registering before the request is sent keeps requestCount above zero until this file is
     * answered, even if the answer arrives at once.
     */
    private void addDownloadItem(DownloadItemType type, FilePropertyInstance assetFilePropertyInstance, String fileName) {
        DownloadItem downloadItem = new DownloadItem(type, assetFilePropertyInstance, fileName);
        fileToItemMap.put(fileName, downloadItem);

        this.requestCount.incrementAndGet();
        totalRequestCount++;
    }

    /**
     * Items start as not succeeded, so this result only means something once every request of the
     * round has answered.
     */
    private boolean anyDownloadItemFail() {
        Iterator<Map.Entry<String, DownloadItem>> iterator = fileToItemMap.entrySet().iterator();
        while (iterator.hasNext()) {
            DownloadItem item = iterator.next().getValue();
            if (item.isNotSuccess())
                return true;
        }

        return false;
    }

    private void getAsset(@NonNull final FilePropertyInstance assetFilePropertyInstance, final String filename) {
        addDownloadItem(DownloadItemType.asset, assetFilePropertyInstance, filename);

        this.apiClient.downloadFileAtPath(assetFilePropertyInstance.getValue().getPath(), (fileInputStream, fault) -> {
            if (fault != null) {
                onFailDownloadItem(filename);
            }else {
                // The item is marked before the file is written, so a FileStorageException while
                // saving is only printed and does not start another round.
                onSuccessDownloadItem(filename);
                try {
                    AppUtils.saveAssetToDevice(context, filename, fileInputStream);
                } catch (FileStorageException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getConsentPdf(@NonNull final FilePropertyInstance pdfFilePropertyInstance, final String filename) {

        addDownloadItem(DownloadItemType.consentPdf, pdfFilePropertyInstance, filename);

        this.apiClient.downloadFileAtPath(pdfFilePropertyInstance.getValue().getPath(), (fileInputStream, fault) -> {
            if (fault != null) {
                onFailDownloadItem(filename);
                MDLog.e(TAG, "on getConsentPdf Fault(): " + fault.getMessage());
            }else {
                onSuccessDownloadItem(filename);
                try {
                    AppUtils.savePdfToDevice(context, filename, fileInputStream);
                    // Observers hear of the consent file only after it is saved; an exception
                    // while saving skips the notification.
                    NotificationCenter.defaultCenter().postNotification("consent_file_download_complete", null);
                } catch (FileStorageException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private List<DownloadItem> getDownloadItemFailList() {
        List<DownloadItem> failItemList = new ArrayList<>();
        Iterator<Map.Entry<String, DownloadItem>> iterator = fileToItemMap.entrySet().iterator();
        while (iterator.hasNext()) {
            DownloadItem item = iterator.next().getValue();
            if (item.isNotSuccess()){
                failItemList.add(item);
            }
        }
        return failItemList;
    }

    /**
     * The item type comes from the name: "studyLogo.png" gives studyLogo and "orgLogo.png" gives
     * organizationLogo. retryInternal therefore sends both logo types back here with their names.
     */
    private void getLogoImage(@NonNull final FilePropertyInstance logoFilePropertyInstance, final String filename) {

        if(filename != null){
            if (filename.equals("studyLogo.png")) {
                addDownloadItem(DownloadItemType.studyLogo, logoFilePropertyInstance, filename);
            }else if (filename.equals("orgLogo.png")){
                addDownloadItem(DownloadItemType.organizationLogo, logoFilePropertyInstance, filename);
            }
        }

        this.apiClient.downloadFileAtPath(logoFilePropertyInstance.getValue().getPath(), (fileInputStream, fault) -> {
            if (fault != null) {
                onFailDownloadItem(filename);
                MDLog.e(TAG, "on getLogoImage Fault(): " + fault.getMessage());
            } else if (filename != null) {
                onSuccessDownloadItem(filename);
                try {
                    // The stream is decoded into a Bitmap, and the bitmap is saved rather than the
                    // raw bytes.
                    Bitmap logoBitmap = BitmapFactory.decodeStream(fileInputStream);
                    AppUtils.saveLogoToDevice(context, filename, logoBitmap);
                    if (filename.equals("studyLogo.png")){
                        NotificationCenter.defaultCenter().postNotification("study_logo_download_complete", null);
                    }else if (filename.equals("orgLogo.png")){
                        NotificationCenter.defaultCenter().postNotification("org_logo_download_complete", null);
                    }
                } catch (FileStorageException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds dstResourceList from the document property instances and queues asset downloads
     * along the way. "_id" and "c_title" are cast and read without a null check, while c_content,
     * c_web_link, c_icon and c_content_is_html are optional.
     */
    private void initializeResources(List<DocumentPropertyInstance> srcInstanceList, ArrayList<Resource> dstResourceList) {
        dstResourceList.clear();
        for (DocumentPropertyInstance propertyInstance : srcInstanceList) {
            Map<String, PropertyInstance> instanceValue = propertyInstance.getValue();
            // When present, c_assets holds a list of file instances; each one is downloaded under
            // its own file name.
            List<FilePropertyInstance> assets = instanceValue.get("c_assets") == null ? null : (List<FilePropertyInstance>) ((PropertyInstance) instanceValue.get("c_assets")).getValue();
            if (assets != null && !assets.isEmpty()) {
                for (FilePropertyInstance instance : assets) {
                    getAsset(instance, instance.getValue().getFilename());
                }
            }

            Resource resource = new Resource(((StringPropertyInstance) instanceValue.get("_id")).getValue(),
                    ((StringPropertyInstance) instanceValue.get("c_title")).getValue());

            if (instanceValue.get("c_content") != null)
                resource.setContent(((StringPropertyInstance) instanceValue.get("c_content")).getValue());

            if (instanceValue.get("c_web_link") != null)
                resource.setWebLink(((StringPropertyInstance) instanceValue.get("c_web_link")).getValue());

            if (instanceValue.get("c_icon") != null) {
                FilePropertyInstance icon = (FilePropertyInstance) instanceValue.get("c_icon");
                // The resource id prefix keeps icons with the same file name apart; for example,
                // id "abc" and file "icon.png" give "abc_icon.png".
                String iconName = ((StringPropertyInstance) instanceValue.get("_id")).getValue() + "_" + icon.getValue().getFilename();
                getAsset(icon, iconName);
                resource.setIconName(iconName);
            }

            if (instanceValue.get("c_content_is_html") != null)
                resource.setIsHTML(((BooleanPropertyInstance) instanceValue.get("c_content_is_html")).getValue());
            dstResourceList.add(resource);
        }
    }

    /**
     * The failure is counted even when no item is found for the name.
     */
    private void onFailDownloadItem(String filename) {
        DownloadItem downloadItem = fileToItemMap.get(filename);
        if(downloadItem != null)
            downloadItem.setSuccess(false);
        totalFailCount++;
        if (requestCount.decrementAndGet() == 0){
            // Example: if four requests all fail, the fourth answer sees 4 == 4 and 4 >= 3 and
            // reports the failure at once without another round. If two requests both fail, 2 < 3,
            // so another round runs through retryInternal.
            if (totalFailCount == totalRequestCount && totalRequestCount >= FAIL_NET_COUNT){
                MDLog.i(TAG, "DownloadItem notify fail!");
                resourcesDownloadListener.onResourceDownloadFault(getDownloadItemFailList());
            }else{
                retryInternal();
            }
        }
    }

    private void onSuccessDownloadItem(String filename) {
        DownloadItem downloadItem = fileToItemMap.get(filename);
        if(downloadItem != null)
            downloadItem.setSuccess(true);
        if (requestCount.decrementAndGet() == 0){
            // Any earlier failure in the round leads to another round; success is reported only
            // when every item in the map has succeeded.
            if(anyDownloadItemFail()){
                retryInternal();
            }else if (resourcesDownloadListener != null){
                MDLog.i(TAG, "DownloadItem notify success!");
                resourcesDownloadListener.onResourceDownloadSuccess();
            }
        }


    }

    /**
     * Starts an empty round and forgets every item in the map, so callers must read the fail list
     * before calling this.
     */
    private void resetCounters(){
        fileToItemMap.clear();
        requestCount.set(0);
        totalRequestCount = 0;
        totalFailCount = 0;
    }

    /**
     * The fail list is taken before resetCounters clears the map, and each re-download adds its
     * item back, which starts the next round. Example: processResources sets retryCount to 0. A
     * failed first round raises it to 1 and a failed second round to 2, and both re-request. A
     * failed third round raises it to 3, which reaches MAX_RETRY_COUNT, so the listener gets that
     * round's failed items and the map is kept.
     */
    private void retryInternal() {
        List<DownloadItem> downloadItemFailList = getDownloadItemFailList();
        retryCount++;
        if(retryCount < MAX_RETRY_COUNT){
            resetCounters();
        }else {
            if(resourcesDownloadListener != null){
                MDLog.i(TAG, "DownloadItem retryInternal notify fail!");
                resourcesDownloadListener.onResourceDownloadFault(downloadItemFailList);
            }
            return;
        }
        for (DownloadItem downloadItem:downloadItemFailList) {
            switch (downloadItem.getType()){
                case consentPdf:
                    getConsentPdf(downloadItem.getAssetFilePropertyInstance(), downloadItem.getFileName());
                    break;
                case asset:
                    getAsset(downloadItem.getAssetFilePropertyInstance(), downloadItem.getFileName());
                    break;
                // Both logo types go to getLogoImage, which works out the type again from the file
                // name.
                case studyLogo:
                    getLogoImage(downloadItem.getAssetFilePropertyInstance(), downloadItem.getFileName());
                    break;
                case organizationLogo:
                    getLogoImage(downloadItem.getAssetFilePropertyInstance(), downloadItem.getFileName());
                    break;
                default:
                    MDLog.e(TAG, "Wrong Item type: " + downloadItem.getType());
                    break;
            }
        }
    }

    /**
     * Creates a new StudyConfiguration on each call. Logos and the consent PDF are queued only
     * when c_configuration exists and names them.
     */
    private void setStudyConfigurationFromStudy(Study study) {
        this.studyConfiguration = new StudyConfiguration(this.context);
        if (study.valueForPropertyWithName("c_configuration") != null) {
            this.studyConfiguration.setConfiguration((Map<String, Object>) study.valueForPropertyWithName("c_configuration"));
            if (this.studyConfiguration.getStudyLogo() != null) {
                getLogoImage(this.studyConfiguration.getStudyLogo(), "studyLogo.png");
            }

            if (this.studyConfiguration.getOrganizationLogo() != null) {
                getLogoImage(this.studyConfiguration.getOrganizationLogo(), "orgLogo.png");
            }

            if (this.studyConfiguration.getStudyConsent() != null) {
                getConsentPdf(this.studyConfiguration.getStudyConsent(), "consent.pdf");
            } else {
                // No consent in the config, so drop any previously stored consent file
                try {
                    AppUtils.deleteConsentPDF(this.context);
                } catch (FileStorageException e) {
                    e.printStackTrace();
                }
            }
        }
        // When the round has no requests at all, no download callback will ever come, so success
        // is reported here directly.
        if(totalRequestCount == 0){
            resourcesDownloadListener.onResourceDownloadSuccess();
        }
    }

    @Override
    public StudyConfiguration getStudyConfiguration() {
        return studyConfiguration;
    }

    @Override
    public ArrayList<Resource> getStudyInformation() {
        return studyInformation;
    }

    @Override
    public ArrayList<Resource> getStudyResources() {
        return studyResources;
    }

    @Override
    public void processResources(@NonNull final Study study, final ResourcesDownloadListener resourcesDownloadListener) {
        // Stored first because download callbacks use it. An earlier call's finished rounds are
        // cleared, while one still awaiting answers is joined, so both are answered together. The
        // configuration comes last so its zero-request check sees every item this call queued.
        this.resourcesDownloadListener = resourcesDownloadListener;
        if (requestCount.get() == 0) {
            retryCount = 0;
            resetCounters();
        }
        initializeResources(study.getResourceSections(), this.studyResources);
        initializeResources(study.getInformationSections(), this.studyInformation);
        setStudyConfigurationFromStudy(study);
    }

    @Override
    public void reset() {
        // Clears the configuration and both lists but not the download counts, map or listener, so
        // downloads still in flight call back as usual.
        this.studyConfiguration = null;
        this.studyResources.clear();
        this.studyInformation.clear();
    }

    @Override
    public void retry() {
        // Starts a full set of rounds for the items still marked failed in the map. If none
        // failed, the map is cleared, nothing is requested and the listener is not called.
        retryCount = 0;
        retryInternal();
    }
}
