/*
 * Wraps a Context so callers can fetch strings and XML resource parsers by resource id.
 */
package com.lorvirix.axon.flask.environmentpicker.di

import android.content.Context
import android.content.res.XmlResourceParser

class ResourceProvider(val context: Context) {

    fun getString(id: Int): String {
        return context.getString(id)
    }

    fun getXml(id: Int): XmlResourceParser {
        return context.resources.getXml(id)
    }
}
