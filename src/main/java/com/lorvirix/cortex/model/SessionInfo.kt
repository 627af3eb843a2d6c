/*
 * Holds one SDK session's mutable state: config, current user and organization, tokens, push id
 * and headers. configureWith validates and stores the config that locale reads.
 * cleanUpLoggedOutUserAndNotify clears the user and organization, then posts a logout notification
 * through the injected NotificationCenter.
 */
package com.lorvirix.cortex.model

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

class SessionInfo(private val notificationCenter: NotificationCenter) {

    var config: CortexConfig? = null

    //Invitation token
    var invitationToken: String? = null

    //current user's profile
    var currentUser: Account? = null

    //current organization
    var currentOrg: Org? = null

    //FCM Reg id used for push notifications
    var fcmRegid: String? = null

    var bundleVersion: String? = null

    //If user sets organization Id himself, we keep it in backup so that non-configured sessions
    //can also find out the correct organization
    private var _orgId: ObjectId? = null

    /**
     * Reads the current organization's id when one is set, otherwise the backup; the setter only
     * writes the backup, which shows once currentOrg is null, for example after logout cleanup.
     */
    var orgId: ObjectId?
        get() = this.currentOrg.let { if (it != null) it.id else this._orgId }
        set(value) {
            _orgId = value
        }

    /**
     * The organization's ETag takes priority; the stored field is returned only while there is no
     * current org or it has no ETag.
     */
    var schemasETag: String? = null
        get() = this.currentOrg?.schemasETag ?: field

    var csrfToken: String? = null

    var headers: Map<String, String> = LinkedHashMap()

    /**
     * Delegates to config, so it reads null and drops writes until configureWith has stored a
     * config.
     */
    var locale: String?
        get() = config?.preferredLocale
        set(value) {
            config?.preferredLocale = value
        }

    fun cleanUpLoggedOutUserAndNotify() {
        currentUser = null
        currentOrg = null
        notificationCenter.postNotification("kMDNotificationUserDidLogout", null)
    }

    fun configureWith(context: Context, config: CortexConfig) {

        // Stored before validation, so it stays assigned even if a check below throws.
        this.config = config
        try {
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // Without meta-data, the empty Bundle returns null for each key, leaving the value for
            // the checks to reject.
            val bundle = info.metaData ?: Bundle()

            if (config.baseUrl.isNullOrEmpty())
                config.baseUrl = bundle.getString("lorvirix.BaseUrl")

            if (config.orgName.isNullOrEmpty())
                config.orgName = bundle.getString("lorvirix.Organization")

            if (config.clientKey.isNullOrEmpty())
                config.clientKey = bundle.getString("lorvirix.ClientKey")

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        check(!this.config?.baseUrl.isNullOrEmpty()) { "Please provide a value for 'baseUrl' param, it cannot be null or empty" }
        check(!this.config?.orgName.isNullOrEmpty()) { "Please provide a value for 'org' param, it cannot be null or empty" }
        check(!this.config?.clientKey.isNullOrEmpty()) { "Please provide a value for 'clientKey' param, it cannot be null or empty" }
    }
}
