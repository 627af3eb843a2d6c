/*
 * Holds the settings for an Axon client as mutable fields and derives a CortexConfig from them on
 * each read of cortexConfig. The nested Builder collects the same values fluently and copies them
 * into a new instance. A built config defaults logLevel to BASIC, while a directly constructed one
 * uses HEADERS_AND_ARGS. Builder cannot set enableFileUploadAutoRefreshHeaders, so built configs
 * keep false.
 */
package com.lorvirix.axon.model

import com.lorvirix.cortex.api.LogLevel
import com.lorvirix.cortex.model.CortexConfig

class AxonConfig() {

    var preferredLocale : String? = null

    var baseUrl : String? = null

    var orgName : String? = null

    var studyId : String? = null

    var clientKey : String? = null

    var checkForContentDownload: Boolean = true

    // the LogLevel is handed on to the cortex config
    var logLevel : LogLevel = LogLevel.HEADERS_AND_ARGS

    var enableFileUploadAutoRefreshHeaders: Boolean = false

    /**
     * A new CortexConfig is made on every read from the current field values, so later field
     * changes show up on the next read. The arguments are positional and must follow
     * CortexConfig's constructor order.
     */
    val cortexConfig: CortexConfig
        get() {

            val cortexConfig = CortexConfig(
                    logLevel,
                    baseUrl,
                    orgName,
                    clientKey,
                    checkForContentDownload,
                    enableFileUploadAutoRefreshHeaders,
                    preferredLocale)

            return cortexConfig
        }


    /**
     * Sets only studyId; every other field keeps its default.
     */
    constructor(studyId : String?) : this()  {
        this.studyId = studyId
    }

    class Builder {
        private var preferredLocale : String? = null
        private var baseUrl  : String? = null
        private var orgName : String? = null
        private var studyId : String? = null
        private var clientKey : String? = null
        private var checkForContentDownload: Boolean = true
        private var logLevel : LogLevel = LogLevel.BASIC

        fun studyId(studyId: String) = apply { this.studyId = studyId }
        fun baseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }
        fun clientKey(clientKey: String) = apply { this.clientKey = clientKey }
        fun orgName(orgName: String) = apply { this.orgName = orgName }
        fun logLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }
        fun checkForContentDownload(checkForContentDownload: Boolean) = apply { this.checkForContentDownload = checkForContentDownload }

        fun preferredLocale(preferredLocale: String) = apply { this.preferredLocale = preferredLocale }

        /**
         * Each call returns a fresh AxonConfig, so one Builder can produce several independent
         * configs.
         */
        fun build(): AxonConfig {
            return AxonConfig().apply {
                studyId = this@Builder.studyId
                logLevel = this@Builder.logLevel
                baseUrl = this@Builder.baseUrl
                orgName = this@Builder.orgName
                clientKey = this@Builder.clientKey
                checkForContentDownload = this@Builder.checkForContentDownload
                preferredLocale = this@Builder.preferredLocale
            }
        }
    }
}
