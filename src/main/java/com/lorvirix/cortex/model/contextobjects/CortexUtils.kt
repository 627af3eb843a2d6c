/*
 * Holds general helpers: it builds and normalises path strings, maps MIME types to file
 * extensions, converts between strings and dates, looks up property definitions in the schema,
 * collects file properties from nested instances, round-trips objects through Java serialization,
 * and merges Gson JSON values. It keeps two pieces of state. One is a Gson instance resolved
 * lazily from Koin. The other is one SimpleDateFormat per thread, created on first use and given a
 * new pattern on every date call. Schema lookups fetch SchemaManager from Koin on each call, and
 * the property search and the file collection each hand off to a private recursive or iterative
 * helper.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.PropertyType
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.qualifier.named
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale

class CortexUtils: KoinComponent {

    /**
     * Resolved from Koin under the "gson" qualifier on first access; only jsonArrayFromStringList
     * uses it.
     */
    private val gson: Gson by lazy { get<Gson>(named("gson")) }

    /**
     * Drops a single leading slash only, so "/a/b" becomes "a/b" and "//a" becomes "/a".
     */
    fun transformToLorvirixApiCompatiblePath(path: String): String {
        return getPathWithoutFirstForwardSlash(path)
    }

    private fun getPathWithoutFirstForwardSlash(path: String): String {

        return if (path.startsWith("/")) {
            // The regex "/" matches the first slash, which the startsWith check guarantees is the
            // leading character.
            path.replaceFirst("/".toRegex(), "")
        } else path
    }

    /**
     * Returns "" if either argument is null. Otherwise it joins the components with the separator:
     * ["a","b"] with "/" and leadWithSeparator gives "/a/b", and an empty list with
     * leadWithSeparator gives just "/".
     */
    fun createPath(pathComponents: List<String>?, separator: String?, leadWithSeparator: Boolean): String {
        if (pathComponents == null || separator == null) {
            return ""
        }

        val pathString = StringBuilder()
        if (leadWithSeparator) {
            pathString.append(separator)
        }

        val iter = pathComponents.listIterator()
        while (iter.hasNext()) {
            pathString.append(iter.next())
            // The separator goes only between components, so the result never ends with one.
            if (iter.hasNext()) {
                pathString.append(separator)
            }
        }

        return pathString.toString()

    }

    /**
     * Uses exact, case-insensitive matching, so any value not listed, including one with
     * parameters such as "text/plain; charset=utf-8", falls back to "bin". Both "audio/mp4" and
     * "video/mp4" map to "mp4".
     */
    fun fileExtensionForMime(mime: String): String {
        var fileExtension = "bin"
        if (mime.isEmpty() || mime.equals("*", ignoreCase = true) || mime.equals("application/octet-stream", ignoreCase = true)) {
            return fileExtension
        }
        else if (mime.equals("text/plain", ignoreCase = true)) {
            fileExtension = "txt"
        }
        else if (mime.equals("text/rtf", ignoreCase = true)) {
            fileExtension = "rtf"
        }
        else if (mime.equals("image/x-ms-bmp", ignoreCase = true)) {
            fileExtension = "bmp"
        }
        else if (mime.equals("image/gif", ignoreCase = true)) {
            fileExtension = "gif"
        }
        else if (mime.equals("image/jpeg", ignoreCase = true)) {
            fileExtension = "jpg"
        }
        else if (mime.equals("image/vnd.microsoft.icon", ignoreCase = true)) {
            fileExtension = "ico"
        }
        else if (mime.equals("image/jp2", ignoreCase = true)) {
            fileExtension = "jp2"
        }
        else if (mime.equals("image/tiff", ignoreCase = true)) {
            fileExtension = "tiff"
        }
        else if (mime.equals("image/iff", ignoreCase = true)) {
            fileExtension = "iff"
        }
        else if (mime.equals("image/webp", ignoreCase = true)) {
            fileExtension = "webp"
        }
        else if (mime.equals("audio/wav", ignoreCase = true)) {
            fileExtension = "wav"
        }
        else if (mime.equals("audio/mpeg", ignoreCase = true)) {
            fileExtension = "mp3"
        }
        else if (mime.equals("audio/ogg", ignoreCase = true)) {
            fileExtension = "ogg"
        }
        else if (mime.equals("audio/mp4", ignoreCase = true)) {
            fileExtension = "mp4"
        }
        else if (mime.equals("video/quicktime", ignoreCase = true)) {
            fileExtension = "mov"
        }
        else if (mime.equals("video/mp4", ignoreCase = true)) {
            fileExtension = "mp4"
        }
        else if (mime.equals("image/psd", ignoreCase = true)) {
            fileExtension = "psd"
        }
        else if (mime.equals("application/pdf", ignoreCase = true)) {
            fileExtension = "pdf"
        }

        return fileExtension
    }

    /**
     * Tries the long pattern, then the second long pattern, then the date-only one, and returns
     * the first non-null result. A step returns null when its format has no pattern. A string that
     * one of the long patterns cannot parse moves on to the next format; only the date-only step
     * throws ParseException out of this method.
     */
    @Throws(ParseException::class)
    fun dateFromString(dateString: String): Date? {
        var date = try { dateFromString(dateString, DateParseFormat.Long) } catch (e: ParseException) { null }
        if (date != null) {
            return date
        }

        date = try { dateFromString(dateString, DateParseFormat.Long2) } catch (e: ParseException) { null }
        if (date != null) {
            return date
        }

        // The date-only pattern comes last because SimpleDateFormat.parse(String) needs only a
        // matching prefix. Tried first, it would accept a full timestamp and silently drop the
        // time.
        date = dateFromString(dateString, DateParseFormat.YYYY_MM_DD)
        return date

    }

    @Throws(IllegalArgumentException::class)
    fun findPropertyDefinition(propertyPath: String): PropertyDefinition? {
        if (!propertyPath.contains("|")) {
            throw IllegalArgumentException("Invalid path format: $propertyPath")
        }

        // The input must split into exactly two parts around '|', as in "Root|a.b". "Root|" trims
        // to one part and "A|b|c" gives three, and both throw.
        val pathComponents = propertyPath.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (pathComponents.size != 2) {
            throw IllegalArgumentException("Invalid path format: $propertyPath")
        }

        val rootObjectString = pathComponents[0]
        val remainingPathString = pathComponents[1]

        // SchemaManager is fetched from Koin on every call. The root name must match a definition
        // it knows.
        val definition = getKoin().get<SchemaManager>().getDefinition(rootObjectString)
            ?: throw IllegalArgumentException("Invalid path: "+propertyPath+". The root object ("+rootObjectString+") cannot be found.")

        // Base properties go first and the later search stops at the first case-insensitive name
        // match, so a base property hides a custom property with the same name. A null
        // baseProperties throws NullPointerException here.
        val bp: MutableList<PropertyDefinition> = ArrayList(definition.baseProperties!!)
        val cp = definition.customProperties
        if (cp != null) {
            bp.addAll(cp)
        }
        return findPropertyDefinition(remainingPathString, bp)

    }

    fun getPathAsFileName(path: String): String {
        var filename = path
        if (path.startsWith("/")) {
            filename = path.substring(1)
        }

        // Every slash becomes an underscore, so "/a/b/c" gives "a_b_c".
        filename = filename.replace("/", "_")
        return filename
    }

    /**
     * A null date of birth yields 0, not null.
     */
    fun getAgeFromDateOfBirth(dob: Date?): Int? {
        if (dob == null) {
            return 0
        }

        // One Calendar, in the default time zone, is reused by resetting its time. Only the year
        // fields are subtracted, so a birth on the last day of one year, read on the first day of
        // the next, gives 1.
        with(Calendar.getInstance()) {
            time = Date()
            val currentYear = get(Calendar.YEAR)

            time = dob
            val birthYear = get(Calendar.YEAR)

            return (currentYear - birthYear)
        }
    }

    /**
     * Null and empty lists both yield null rather than an empty array.
     */
    fun jsonArrayFromStringList(list: List<String>?): JsonArray? {
        if (list != null && list.isNotEmpty()) {
            return gson.toJsonTree(list, MutableList::class.java).asJsonArray
        } else {
            return null
        }
    }

    /**
     * Gathers the base property values first, then the custom ones, and hands them to the
     * recursive overload. That overload returns null when nothing matches.
     */
    fun getFilePropertiesRecursive(instance: BaseInstance, onlyWithUploads: Boolean): List<FilePropertyInstance>? {
        val props = LinkedList<PropertyInstance>()
        instance.baseProperties?.let { props.addAll(it.values) }
        instance.customProperties?.let { props.addAll(it.values) }
        return getFilePropertiesRecursive(props, onlyWithUploads)
    }

    @Throws(IOException::class)
    fun serializeObject(obj: Any): ByteArray {
        val outputStream = ByteArrayOutputStream()
        with(ObjectOutputStream(outputStream)) {
            writeObject(obj)
            return outputStream.toByteArray()
        }
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun deserializeObject(data: ByteArray): Any {
        val inputStream = ByteArrayInputStream(data)
        with(ObjectInputStream(inputStream)) {
            return readObject()
        }
    }

    /**
     * If one array is null, the other is returned itself. If both are present, a new array gets
     * arr1's elements followed by arr2's, with duplicates kept.
     */
    fun mergeJsonArrays(arr1: JsonArray?, arr2: JsonArray?): JsonArray? {
        if (arr1 == null && arr2 == null) return null
        if (arr1 == null) return arr2
        if (arr2 == null) return arr1

        val ret = JsonArray()
        arr1.forEach {
            ret.add(it)
        }

        arr2.forEach {
            ret.add(it)
        }

        return ret
    }

    /**
     * Same null handling as mergeJsonArrays. When both objects are present, dict2 is added second,
     * so on a shared key its value replaces dict1's.
     */
    fun mergeJsonObjects(dict1: JsonObject?, dict2: JsonObject?): JsonObject? {
        if (dict1 == null && dict2 == null) return null
        if (dict1 == null) return dict2
        if (dict2 == null) return dict1

        val ret = JsonObject()
        dict1.entrySet().forEach { entry ->
            ret.add(entry.key, entry.value)
        }

        dict2.entrySet().forEach { entry ->
            ret.add(entry.key, entry.value)
        }

        return ret
    }

    /**
     * The result always starts with "/": ("a","b") gives "/a/b" and no components gives "/".
     */
    fun routeFromComponents(vararg components: String): String {
        var route = "/"
        for ((i, pathComponent) in components.withIndex()) {
            route += pathComponent
            if (i + 1 < components.size) {
                route += "/"
            }
        }
        return route
    }

    private fun datePatternFromFormat(format: DateParseFormat): String? {
        // A format that DateParseFormat.isValid rejects yields null, and the public date methods
        // then return null instead of throwing.
        if (!DateParseFormat.isValid(format)) {
            return null
        }
        return when (format) {
            DateParseFormat.Long -> kLongPattern
            DateParseFormat.Long2 -> kLongPattern2
            DateParseFormat.YYYY_MM_DD -> kShortPattern
        }
    }

    private val kShortPattern: String
         get() = "yyyy-MM-dd"

    private val kLongPattern: String
        get() = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

    private val kLongPattern2: String
       get() = "yyyy-MM-dd HH:mm:ss Z"

    /**
     * The initial value is null so that formatter() can tell a thread's first call and build that
     * thread's instance lazily.
     */
    private val threadLocalDateFormatter: ThreadLocal<SimpleDateFormat> by lazy { createThreadLocalDateFormatter() }

    private fun createThreadLocalDateFormatter(): ThreadLocal<SimpleDateFormat> {
        return object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat? {
                return null
            }
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own Locale.US instance. Because
     * that one instance serves all three patterns, its pattern is reapplied on every call, and a
     * returned formatter should not be held across another call on the same thread.
     */
    private fun formatter(pattern: String): SimpleDateFormat {
        val threadLocalDateFormatter = threadLocalDateFormatter
        var threadFormatter = threadLocalDateFormatter.get()
        if (null == threadFormatter) {
            threadFormatter = SimpleDateFormat(pattern, Locale.US)
            threadLocalDateFormatter.set(threadFormatter)
        }
        threadFormatter!!.applyLocalizedPattern(pattern)
        return threadFormatter
    }

    @Throws(ParseException::class)
    fun stringFromDate(date: Date, format: DateParseFormat): String? {
        val formatOfPattern = datePatternFromFormat(format)
        return if (formatOfPattern != null) {
            // Output uses the formatter's default time zone, which is the JVM default.
            formatter(formatOfPattern).format(date)
        } else {
            null
        }
    }

    @Throws(ParseException::class)
    fun dateFromString(dateString: String, format: DateParseFormat): Date? {
        // The Zulu rewrite happens before the pattern is known, so it applies to the date-only
        // format too.
        val transformedDateString = getDateFormatterCompatibleZuluTimeZoneString(dateString)

        val formatOfPattern = datePatternFromFormat(format)
        return if (formatOfPattern != null) {
            // parse(String) throws ParseException only when the start of the text fails to match;
            // trailing characters are ignored.
            formatter(formatOfPattern).parse(transformedDateString)
        } else {
            null
        }
    }

    // Replaces a trailing 'Z' with "+0000" so SimpleDateFormat's Z pattern can parse it
    private fun getDateFormatterCompatibleZuluTimeZoneString(dateString: String): String {
        var resultDateString = dateString

        val lastCharIndex = dateString.length - 1
        // The length check covers the empty string. Only an uppercase 'Z' in the final position is
        // rewritten.
        if (lastCharIndex >= 0 && dateString[lastCharIndex] == 'Z') {
            resultDateString = dateString.substring(0, lastCharIndex) + "+0000"
        }

        return resultDateString
    }

    /**
     * File properties are kept, filtered on non-null uploads when onlyWithUploads is set. Document
     * properties recurse into their map values and array properties into their elements, and all
     * other types are skipped. A document or array whose value is null throws on the !!.
     */
    private fun getFilePropertiesRecursive(props: Collection<PropertyInstance>, onlyWithUploads: Boolean): List<FilePropertyInstance>? {
        val filePropList = LinkedList<FilePropertyInstance>()
        for (propInst in props) {
            if (propInst is FilePropertyInstance) {
                if (onlyWithUploads) {
                    if (propInst.getValue().uploads != null) filePropList.add(propInst)
                } else {
                    filePropList.add(propInst)
                }
            } else if (propInst is DocumentPropertyInstance) {
                val subFileProps = getFilePropertiesRecursive(propInst.getValue()!!.values, onlyWithUploads)
                if (subFileProps != null) filePropList.addAll(subFileProps)
            } else if (propInst is ArrayPropertyInstance) {
                val subFileProps = getFilePropertiesRecursive(propInst.getValue()!!, onlyWithUploads)
                if (subFileProps != null) filePropList.addAll(subFileProps)
            }
        }

        // Returns null instead of an empty list, which is why the recursive calls check for null
        // before addAll.
        return if (filePropList.size <= 0) null else filePropList
    }

    private fun findPropertyDefinition(propertyPath: String, props: List<PropertyDefinition>?): PropertyDefinition? {
        // For "address.city", "address" is matched first, then "city" is searched among that
        // Document's properties. An empty path gives no components, and the method returns null.
        val components = propertyPath.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        var currentLevelProps = props
        var currentLevelPropDef: PropertyDefinition? = null
        for (pathComponent in components) {
            if (null == currentLevelProps)
                // This is reached when a matched Document has null properties and more path
                // components follow.
                throw NullPointerException()

            var possibleMatch: PropertyDefinition? = null
            for (p in currentLevelProps) {
                if (pathComponent.equals(p.name, true)) {
                    possibleMatch = p
                    break
                }
            }
            currentLevelPropDef = possibleMatch


            if (currentLevelPropDef == null) {
                // A missing component ends the walk with null. A match that is not a Document
                // leaves the level unchanged, so the next component is searched among the same
                // properties.
                break
            } else if (currentLevelPropDef.type === PropertyType.Document) {
                currentLevelProps = currentLevelPropDef.properties
            }

        }//end for each path component

        return currentLevelPropDef
    }

}
