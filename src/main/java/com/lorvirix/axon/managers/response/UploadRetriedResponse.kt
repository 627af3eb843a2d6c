/*
 * Suspending extension that sends a retried response through uploadPendingResponse unchanged.
 */
package com.lorvirix.axon.managers.response

suspend fun UserResponseUploader.uploadRetriedResponse(response: PendingResponse) {
    uploadPendingResponse(response)
}
