/*
 * Keeps session-wide state for the axon layer and works out where per-user output files go under
 * the app's files directory. The folder name comes from the cortex session's current user when one
 * is set, otherwise from the public user token stored in AxonPrefs. Assigning a non-null study
 * posts a notification.
 */
package com.lorvirix.axon

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.lorvirix.axon.model.PublicUser
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo

import java.io.File

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
class AxonSessionInfo(private val context: Context,
                      private val cortexSessionInfo: SessionInfo,
                      private val axonPrefs: AxonPrefs,
                      private val notificationCenter: NotificationCenter) {

    companion object {
        fun getGeneralOutputDirectory(context: Context): String {
            // Creates only the last axon folder if it is absent, and returns the path whether or
            // not mkdir succeeds.
            return "${context.filesDir.path}/axon".also {
                val axonPath = File(it)
                if (!axonPath.exists()) {
                    axonPath.mkdir()
                }
            }
        }
    }

    var publicUser: PublicUser? = null
        get() = field?.clone()

    var invitationToken: String? = null

    var study: Study? = null
        set(study) {
            field = study
            // Assigning null clears the study without posting anything.
            study?.let {
                notificationCenter.postNotification("kStudySettedNotification", null)
            }
        }
    var studyId: String? = null
    var currentGroupId: String? = null
    val generalOutputDirectory: String get() = getGeneralOutputDirectory(context)
    val outputDirectoryForCurrentUser: String?
        get() {
            // A current user with no id gives null without trying the token, and an empty name
            // also gives null; for example, token abc gives <filesDir>/axon/abc.
            return (if (cortexSessionInfo.currentUser != null) {
                cortexSessionInfo.currentUser?.id?.stringRepresentation()
            } else {
                publicUserToken
            })?.let {
                if (it.isEmpty()) {
                    null
                } else {
                    "$generalOutputDirectory/$it"
                }
            }
        }

    var publicUserToken: String?
        get() = axonPrefs.publicUserId
        set(tokenId) {
            // Null is stored as an empty string, which outputDirectoryForCurrentUser treats as no
            // directory.
            axonPrefs.updatePublicUserId(tokenId ?: "")
        }
}
