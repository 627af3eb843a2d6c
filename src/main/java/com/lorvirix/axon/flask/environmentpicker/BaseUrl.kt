package com.lorvirix.axon.flask.environmentpicker

import java.io.Serializable

/**
* Base Url
* The base url should be the format of "yourcompanyname"
*/
data class BaseUrl (val name: String, val url:String) : Serializable
