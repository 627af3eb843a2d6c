/*
 * Carries the SDK settings: log level, base URL, organization name, client key, two feature
 * switches and a preferred locale. A config can be made through the constructor or through the
 * nested Builder, whose setters each return the same instance for chaining before build copies the
 * values. All properties stay mutable, so SessionInfo.configureWith can fill in a missing base
 * URL, organization or client key afterwards.
 */
package com.lorvirix.cortex.model

import com.lorvirix.cortex.api.LogLevel

class CortexConfig(var logLevel: LogLevel = LogLevel.BASIC,
                   var baseUrl: String? = null,
                   var orgName: String? = null,
                   var clientKey: String? = null,
                   var checkForContentDownload: Boolean = true,
                   var enableFileUploadAutoRefreshHeaders: Boolean = true,
                   var preferredLocale: String? = null) {

    class Builder {

        /**
         * These defaults mirror the constructor defaults, so an untouched Builder yields the same
         * config as CortexConfig().
         */
        private var logLevel: LogLevel = LogLevel.BASIC
        private var baseUrl: String? = null
        private var orgName: String? = null
        private var clientKey: String? = null
        private var checkForContentDownload = true
        private var preferredLocale: String? = null
        private var enableFileUploadAutoRefreshHeaders: Boolean = true

        fun logLevel(logLevel: LogLevel): Builder {
            this.logLevel = logLevel
            return this
        }

        fun baseUrl(baseUrl: String): Builder {
            this.baseUrl = baseUrl
            return this
        }

        fun orgName(orgName: String): Builder {
            this.orgName = orgName
            return this
        }

        fun clientKey(clientKey: String): Builder {
            this.clientKey = clientKey
            return this
        }

        fun preferredLocale(preferredLocale: String): Builder {
            this.preferredLocale = preferredLocale
            return this
        }

        fun checkForContentDownload(checkForContentDownload: Boolean): Builder {
            this.checkForContentDownload = checkForContentDownload
            return this
        }

        fun enableFileUploadExpiredHeadersAutoRefresh(enableAutoRefreshHeaders: Boolean): Builder {
            this.enableFileUploadAutoRefreshHeaders = enableAutoRefreshHeaders
            return this
        }

        fun build(): CortexConfig {
            // Arguments are positional in constructor order, which differs from the field order
            // above; reordering the constructor's parameters would mix up the String or Boolean
            // values without a compile error.
            return CortexConfig(logLevel, baseUrl, orgName, clientKey, checkForContentDownload, enableFileUploadAutoRefreshHeaders, preferredLocale)
        }

    }

}
