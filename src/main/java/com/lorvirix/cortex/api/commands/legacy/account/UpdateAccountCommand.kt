/*
 * Builds a partial account update from only the non-null arguments, sends it to the "accounts"
 * object through UpdateObjectCommand, and post-processes the result in the response callback. Each
 * merged or added part goes into one shared content object in a fixed order. When a thumbnail is
 * given, the body only names the image facet "content"; the pixels are uploaded afterwards, once
 * the response provides an upload target for that facet. The callback also refreshes the session's
 * current user before handing the account to the caller.
 */
package com.lorvirix.cortex.api.commands.legacy.account

import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FastBodyProperty
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.AccountInfo
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

@Suppress("unused")
class UpdateAccountCommand(val commandHelper: CommandHelper, val updateObjectCommand: UpdateObjectCommand, val uploadImageCommand: UploadImageCommand) {

    fun execute(userId: ObjectId, accountInfo: AccountInfo?, favorite: Boolean?, preferences: JsonObject?, thumbnailImage: Bitmap?, customPropValues: JsonObject?, callback: ObjectFaultCallback<Account>) {

        var content = JsonObject()

        // mergeJsonObjects returns a nullable result, and content is replaced only when it is
        // non-null; otherwise the earlier content is kept.
        accountInfo?.apply { commandHelper.cortexUtils.mergeJsonObjects(content, this.apiFormat())?.apply { content = this } }
        favorite?.apply { content.addProperty("favorite", this) }
        preferences?.apply { commandHelper.cortexUtils.mergeJsonObjects(content, this)?.apply { content = this } }
        thumbnailImage?.apply { content.add("image", JsonObject().apply { addProperty("content", "image.jpg") }) }
        customPropValues?.apply { commandHelper.cortexUtils.mergeJsonObjects(content, this)?.apply { content = this } }

        updateObjectCommand.execute("accounts", userId, Body().apply { addProperty(FastBodyProperty(content)) },
                object : ObjectFaultCallback<ObjectInstance> {
                    override fun call(objectInstance: ObjectInstance?, fault: Fault?) {
                        val account = objectInstance as Account?

                        if (account != null && thumbnailImage != null) {
                            val uploadUrl = account.image?.getUploadForFacet("content")

                            // The upload id is the image facet named like the upload, or null when
                            // there is no upload or it has no name.
                            val uploadId = uploadUrl?.name?.let { account.image?.getFacet(it) }

                            // The upload gets a null callback and is not awaited, so the caller's
                            // callback below can run before the upload finishes.
                            uploadUrl?.apply { uploadImageCommand.execute(thumbnailImage, uploadUrl, uploadId, null) }
                        }

                        if (account != null) {
                            // When equals reports this is the session's current user, the stored
                            // instance is swapped for the freshly returned one.
                            if (account == commandHelper.sessionInfo.currentUser) {
                                commandHelper.sessionInfo.currentUser = account
                            }
                        }

                        // Runs on success and on fault alike; account is null when no object came
                        // back.
                        callback.call(account, fault)
                    }
                }
        )

    }
}
