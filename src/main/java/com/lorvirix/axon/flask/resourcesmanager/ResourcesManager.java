package com.lorvirix.axon.flask.resourcesmanager;

import androidx.annotation.NonNull;

import com.lorvirix.axon.flask.models.Resource;
import com.lorvirix.axon.flask.models.StudyConfiguration;
import com.lorvirix.axon.model.study.Study;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads study resources and configuration and keeps them for later reads; download results reach
 * the caller through ResourcesDownloadListener.
 */
public interface ResourcesManager {

    interface ResourcesDownloadListener {
        void onResourceDownloadSuccess();
        /**
         * Receives the items still not downloaded when downloading gives up, so callers can show
         * them or call retry().
         */
        void onResourceDownloadFault(List<DownloadItem> itemList);
    }

    /**
     * @return manager's study configuration object
     */
    public StudyConfiguration getStudyConfiguration();

    /**
     * @return manager's study information
     */
    public ArrayList<Resource> getStudyInformation();

    /**
     * @return manager's study resources
     */
    public ArrayList<Resource> getStudyResources();

    /**
     * process study resources
     * @param study study object to read resources
     * @param resourcesDownloadListener callback
     * when success or fail
     */
    void processResources(@NonNull final Study study, final ResourcesDownloadListener resourcesDownloadListener);

    /**
     * reset resources manager
     */
    void reset();

    /**
     * retry download failed items
     */
    void retry();
}
