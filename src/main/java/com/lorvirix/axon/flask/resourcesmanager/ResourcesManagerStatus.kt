/*
 * A two-state result: Success, or Error carrying a list of DownloadItem entries.
 */
package com.lorvirix.axon.flask.resourcesmanager

sealed class ResourcesManagerStatus {
	data class Error(val list: List<DownloadItem>) : ResourcesManagerStatus()
	object Success : ResourcesManagerStatus()
}
