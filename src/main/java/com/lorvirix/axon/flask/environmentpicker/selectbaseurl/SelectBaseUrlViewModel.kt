/*
 * Turns the entry elements of an XML resource into BaseUrl items and exposes them, plus a trailing
 * OTHER item, to the list screen. getBaseUrlList walks the pull-parser events and carries the
 * current key and text from one event to the next. baseUrls wraps that list, adding the extra item
 * and a fallback for a null result.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl

import android.content.res.XmlResourceParser
import android.util.Log
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.BaseUrl
import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionViewModel
import com.lorvirix.axon.flask.environmentpicker.base.BaseViewModel
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import org.xmlpull.v1.XmlPullParser

class SelectBaseUrlViewModel (private val resourceProvider: ResourceProvider) : BaseViewModel() {
    /**
     * Returns null when an entry lacks a key attribute or when parsing throws; the parser is
     * closed in both cases.
     */
    fun getBaseUrlList(hashMapResId: Int): MutableList<BaseUrl>? {
        val baseUrlList = mutableListOf<BaseUrl>()
        val resParser: XmlResourceParser = resourceProvider.getXml(hashMapResId)
        var key = ""
        var value = ""
        try {
            var eventType = resParser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                var name: String? = null
                eventType = when (eventType) {
                    XmlPullParser.START_DOCUMENT -> {
                        Log.d("utils", "Start document")
                        resParser.next()
                    }
                    XmlPullParser.START_TAG -> {
                        name = resParser.name
                        // For an entry with key a and text x, this step sets key to a, the TEXT
                        // event stores x, and END_TAG adds BaseUrl(a, x).
                        if (name == "entry") key = resParser.getAttributeValue(null, "key") ?: run {
                            return null //Error Parsing resource

                        }
                        resParser.next()
                    }
                    XmlPullParser.TEXT -> {
                        // Text is kept only while a key is set, so whitespace outside entries is
                        // ignored, and an entry with no text keeps an empty value.
                        if (key.isNotEmpty())  value = resParser.text
                        resParser.next()
                    }
                    XmlPullParser.END_TAG -> {
                        name = resParser.name
                        if (name == "entry") {
                            baseUrlList.add(BaseUrl(key, value))
                            key = ""
                            value = ""
                        }
                        resParser.next()
                    }
                    else -> resParser.next()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            resParser.close()
        }
        return baseUrlList
    }

    val baseUrls: List<BaseUrl> get() {
        val baseUrlList = getBaseUrlList(R.xml.environments_configuration)
        // When parsing fails the list is null, so the result is empty and has no OTHER item.
        baseUrlList?.add(BaseUrl(EnvironmentSelectionViewModel.OTHER, ""))
        return baseUrlList?.toList() ?: emptyList()
    }
}
