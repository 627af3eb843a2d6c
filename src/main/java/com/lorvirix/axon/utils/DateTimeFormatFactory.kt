/*
 * Converts dates and times to and from strings in two ways: display strings styled for the user's
 * preferred locale, and fixed-pattern strings for server exchange using Locale.US. Display
 * formatters are built on first use under the instance lock and cached until reloadPreferredLocale
 * clears them, so a locale change takes effect on the next call. Server formatters are kept one
 * per thread, because a SimpleDateFormat holds mutable state and those methods take no lock.
 * Smaller helpers build Dates from fields, convert between seconds and hours/minutes, and check
 * whether a date lies within a range.
 */
package com.lorvirix.axon.utils

import android.content.Context
import androidx.annotation.VisibleForTesting
import org.koin.core.KoinComponent
import org.researchstack.backbone.utils.LocaleUtils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

@Suppress("MemberVisibilityCanBePrivate")
class DateTimeFormatFactory: KoinComponent {
    /**
     * The first three patterns are used with Locale.US for server strings; the last is used with
     * the default locale only by timezoneFormat.
     */
    companion object Patterns {
        const val yearMonthDay = "yyyy-MM-dd"
        const val yearMonthDayHourMinute = "yyyy-MM-dd HH:mm"
        const val yearMonthDayHourMinuteSecondTimeZone = "yyyy-MM-dd HH:mm:ss Z"
        const val yearMonthDayTimeWithTimezone = "yyyy-MM-dd'T'HH:mm:ss.SSS"
    }

    /**
     * Resolved from the Koin root scope on first access, so a Context must be registered there
     * before the first locale lookup.
     */
    private val context by getKoin().rootScope.inject<Context>()

    /**
     * Null means the locale is read again from the context on the next getPreferredLocale call.
     */
    private var preferredLocale: Locale? = null

    /**
     * Each cached formatter stays null until first requested and is reset to null by
     * reloadPreferredLocale.
     */
    private var fullDateFormat: DateFormat? = null
    private var longDateFormat: DateFormat? = null
    private var mediumDateFormat: DateFormat? = null
    private var shortDateFormat: DateFormat? = null

    private var longDateShortTimeFormat: DateFormat? = null
    private var shortDateShortTimeFormat: DateFormat? = null

    private var fullTimeFormat: DateFormat? = null
    private var longTimeFormat: DateFormat? = null
    private var mediumTimeFormat: DateFormat? = null
    private var shortTimeFormat: DateFormat? = null

    private var timeZoneFormat: DateFormat? = null
    /**
     * The lazy delegate only defers creating the holder; each thread still gets its own formatter,
     * created on its first call to the matching accessor.
     */
    private val threadLocalServerDateFormat by lazy {
        ThreadLocal<SimpleDateFormat>()
    }

    private val threadLocalServerYearMonthDayHourMinuteFormat by lazy {
        ThreadLocal<SimpleDateFormat>()
    }

    private val threadLocalServerDateTimeWithTimeZoneFormat by lazy {
        ThreadLocal<SimpleDateFormat>()
    }

    /**
     * All cache getters and reloadPreferredLocale lock the same instance, so a reload cannot
     * interleave with a formatter being built from the old locale.
     */
    @Synchronized
    private fun getPreferredLocale(): Locale {
        if (preferredLocale == null) {
            preferredLocale =
                LocaleUtils.getLocaleFromString(LocaleUtils.getPreferredLocale(context))
        }
        return preferredLocale!!
    }

    @Synchronized
    private fun getFullDateFormat(): DateFormat {
        if (fullDateFormat == null) {
            fullDateFormat = DateFormat.getDateInstance(DateFormat.FULL, getPreferredLocale())
        }
        return fullDateFormat!!
    }

    @Synchronized
    private fun getLongDateFormat(): DateFormat {
        if (longDateFormat == null) {
            longDateFormat = DateFormat.getDateInstance(DateFormat.LONG, getPreferredLocale())
        }
        return longDateFormat!!
    }

    @Synchronized
    private fun getMediumDateFormat(): DateFormat {
        if (mediumDateFormat == null) {
            mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, getPreferredLocale())
        }
        return mediumDateFormat!!
    }

    @Synchronized
    private fun getShortDateFormat(): DateFormat {
        if (shortDateFormat == null) {
            shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, getPreferredLocale())
        }
        return shortDateFormat!!
    }

    @Synchronized
    private fun getLongDateShortTimeFormat(): DateFormat {
        if (longDateShortTimeFormat == null) {
            longDateShortTimeFormat = DateFormat
                .getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, getPreferredLocale())
        }
        return longDateShortTimeFormat!!
    }

    @Synchronized
    private fun getShortDateShortTimeFormat(): DateFormat {
        if (shortDateShortTimeFormat == null) {
            shortDateShortTimeFormat = DateFormat
                .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getPreferredLocale())
        }
        return shortDateShortTimeFormat!!
    }

    @Synchronized
    private fun getFullTimeFormat(): DateFormat {
        if (fullTimeFormat == null) {
            fullTimeFormat = DateFormat.getTimeInstance(DateFormat.FULL, getPreferredLocale())
        }
        return fullTimeFormat!!
    }

    @Synchronized
    private fun getLongTimeFormat(): DateFormat {
        if (longTimeFormat == null) {
            longTimeFormat = DateFormat.getTimeInstance(DateFormat.LONG, getPreferredLocale())
        }
        return longTimeFormat!!
    }

    @Synchronized
    private fun getMediumTimeFormat(): DateFormat {
        if (mediumTimeFormat == null) {
            mediumTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, getPreferredLocale())
        }
        return mediumTimeFormat!!
    }

    @Synchronized
    private fun getShortTimeFormat(): DateFormat {
        if (shortTimeFormat == null) {
            shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, getPreferredLocale())
        }
        return shortTimeFormat!!
    }

    /**
     * Any style other than FULL, LONG or MEDIUM, including integers that are not DateFormat
     * styles, falls back to SHORT.
     */
    private fun getTimeFormat(format: Int): DateFormat {
        return when (format) {
            DateFormat.FULL -> getFullTimeFormat()
            DateFormat.LONG -> getLongTimeFormat()
            DateFormat.MEDIUM -> getMediumTimeFormat()
            else -> getShortTimeFormat()
        }
    }

    private fun getDateFormat(format: Int): DateFormat {
        return when (format) {
            DateFormat.FULL -> getFullDateFormat()
            DateFormat.LONG -> getLongDateFormat()
            DateFormat.MEDIUM -> getMediumDateFormat()
            else -> getShortDateFormat()
        }
    }

    /**
     * Only two style pairs are cached; every other pair, e.g. (FULL, MEDIUM), is formatted as a
     * LONG date with a SHORT time.
     */
    private fun getDateTimeFormat(dateFormat: Int, timeFormat: Int): DateFormat {
        return when {
            dateFormat == DateFormat.LONG && timeFormat == DateFormat.SHORT -> getLongDateShortTimeFormat()
            dateFormat == DateFormat.SHORT && timeFormat == DateFormat.SHORT -> getShortDateShortTimeFormat()
            else -> getLongDateShortTimeFormat()
        }
    }

    /**
     * ThreadLocal.get returns null on a thread's first call, so the formatter is created then and
     * stored for that thread's later calls.
     */
    private fun serverDateFormat(): SimpleDateFormat {
        return threadLocalServerDateFormat.get() ?: SimpleDateFormat(yearMonthDay, Locale.US).also {
            threadLocalServerDateFormat.set(it)
        }
    }

    private fun serverDateTimeHourMinuteFormat(): SimpleDateFormat {
        return threadLocalServerYearMonthDayHourMinuteFormat.get()
            ?: SimpleDateFormat(yearMonthDayHourMinute, Locale.US).also {
                threadLocalServerYearMonthDayHourMinuteFormat.set(it)
            }
    }

    private fun serverDateTimeHourMinuteWithTimeZoneFormat(): SimpleDateFormat {
        return threadLocalServerDateTimeWithTimeZoneFormat.get()
            ?: SimpleDateFormat(yearMonthDayHourMinuteSecondTimeZone, Locale.US).also {
                threadLocalServerDateTimeWithTimeZoneFormat.set(it)
            }
    }

    /**
     * This one formatter is shared by all threads; changeTimeZoneToLocalZone changes its time zone
     * while it is in use, which is why that method holds the instance lock.
     */
    @Synchronized
    private fun timezoneFormat(): DateFormat {
        if (timeZoneFormat == null) {
            timeZoneFormat = SimpleDateFormat(yearMonthDayTimeWithTimezone, Locale.getDefault())
        }

        return timeZoneFormat!!
    }

    // API returns UTC values adjust them to local
    @Synchronized
    fun changeTimeZoneToLocalZone(source: Date?): Date? {
        // The instant's wall-clock reading in UTC is formatted, then the same text is parsed as
        // local time. In a UTC+2 zone, 12:00 UTC becomes text reading 12:00, which parses as 12:00
        // local, i.e. 10:00 UTC, so the result is two hours earlier.
        if (source == null) return null
        val format = timezoneFormat()
        // The time zone is restored at the end so the cached formatter leaves this method in the
        // state it entered with.
        val zBackup = format.timeZone
        format.timeZone = TimeZone.getTimeZone("Z")
        val str = format.format(source)

        format.timeZone = TimeZone.getDefault()
        val date = format.parse(str)
        format.timeZone = zBackup
        return date
    }

    /**
     * Formats in the device default time zone with the locale-dependent style chosen by
     * getDateTimeFormat.
     */
    fun reformatDateTimeWith(dateFormat: Int, timeFormat: Int, source: Date): String? =
        getDateTimeFormat(dateFormat, timeFormat).format(source)

    /**
     * Input must match "yyyy-MM-dd HH:mm:ss Z"; a string that does not parse yields null instead
     * of an exception.
     */
    fun reformatDateTimeWith(dateFormat: Int, timeFormat: Int, source: String): String? =
        try {
            serverDateTimeHourMinuteWithTimeZoneFormat().parse(source)
        } catch (e: ParseException) {
            null
        }?.let { getDateTimeFormat(dateFormat, timeFormat).format(it) }

    fun reformatDateWith(dateFormat: Int, source: Date): String? =
        getDateFormat(dateFormat).format(source)

    /**
     * Formats an hour of day and minute of today in the given time style.
     */
    fun reformatTimeWith(timeFormat: Int, hour: Int, minute: Int): String? =
        getTimeFormat(timeFormat).format(Calendar.getInstance().also { setHourAndMinuteTo(it, hour, minute) }.time)
    
    /**
     * Unlike the String overload of reformatDateTimeWith, this one catches nothing, so input not
     * matching yyyy-MM-dd throws ParseException.
     */
    fun reformatDateWith(dateFormat: Int, source: String): String? =
        serverDateFormat().parse(source)?.let { getDateFormat(dateFormat).format(it) }

    /**
     * The fields are read as local time and formatted in UTC as yyyy-MM-dd HH:mm, then zero
     * seconds and a zero offset are appended, giving text in the
     * yearMonthDayHourMinuteSecondTimeZone pattern. In a UTC+2 zone, hour 10 minute 30 produces
     * 08:30:00 +0000. The formatter's zone is restored because the same instance is reused on this
     * thread.
     */
    fun generateDateTimeStringResponse(
        year: Int, month: Int, day: Int, hour: Int, minute: Int
    ): String =
        makeDateAt(year, month, day, hour, minute).let {
            serverDateTimeHourMinuteFormat().run {
                val dateTimeZone = timeZone
                timeZone = TimeZone.getTimeZone("UTC")
                format(it).also {
                    timeZone = dateTimeZone
                }
            }
        } + ":00 +0000"

    /**
     * Month is zero-based as in Calendar, so month 0, day 5 yields "-01-05" after the year; the
     * year is not padded.
     */
    fun normalizeDate(year: Int, month: Int, day: Int): String =
        "$year-${(month + 1).toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"

    /**
     * Strings of two or more characters are returned unchanged.
     */
    fun padWithZeroJavaCompat(number: String) = number.padStart(2, '0')

    /**
     * Offset of the default zone from UTC at the current moment, including daylight saving, in
     * milliseconds; UTC+2 gives 7200000.
     */
    fun getMillisecondDiffBetweenLocalAndUTCDate(): Int {
        val tz = TimeZone.getDefault()
        val cal = GregorianCalendar.getInstance(tz)
        return tz.getOffset(cal.timeInMillis)
    }

    /**
     * Leftover seconds are dropped: 3725 gives [1, 2], since 3725 / 3600 = 1 and 125 / 60 = 2.
     * Hours are not wrapped at 24.
     */
    fun hoursAndMinutesFromSeconds(selectedSeconds: Int) =
        intArrayOf(selectedSeconds / 3600, (selectedSeconds % 3600) / 60)

    /**
     * Returned as a String; 1 hour 30 minutes gives "5400".
     */
    fun hoursAndMinutesToSeconds(hour: Int, minute: Int) =
        (hour * 60 * 60 + minute * 60).toString()

    /**
     * Month is zero-based and the calendar uses the default time zone; out-of-range fields roll
     * over into the next unit, because a Calendar is lenient by default.
     */
    @VisibleForTesting
    fun makeDateAt(year: Int, month: Int, day: Int, hour: Int, minute: Int): Date =
        Calendar.getInstance(Locale.US).apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month)
            set(Calendar.DAY_OF_MONTH, day)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

    /**
     * A null bound leaves that side open; bounds are inclusive, since a date equal to a bound is
     * neither before nor after it.
     */
    fun isSelectedDateBetween(minDate: Date?, maxDate: Date?, selectedDate: Date): Boolean {
        val lowerThenMin = minDate?.let { selectedDate.before(it) } ?: false
        val greaterThenMax = maxDate?.let { selectedDate.after(it) } ?: false
        return !lowerThenMin && !greaterThenMax
    }

    /**
     * Mutates the given calendar in place, keeping its date fields and zeroing seconds and
     * milliseconds.
     */
    fun setHourAndMinuteTo(calendar: Calendar, hour: Int, minute: Int) {
        calendar.apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    /**
     * Accepts "H:M" or "H:M:S"; "01:30:15" gives 3600 + 1800 + 15 = 5415. Non-numeric hour or
     * minute throws NumberFormatException from toInt, an unreadable seconds part counts as 0, and
     * with more than three parts the seconds are not added.
     */
    fun secondsFromHourOfDay(timeOfDay: String): Int {
        val hourMinuteSecond = timeOfDay.split(":")
        if (hourMinuteSecond.size < 2) throw NumberFormatException()

        var totalSeconds = hourMinuteSecond[0].toInt() * 60 * 60 + hourMinuteSecond[1].toInt() * 60
        if (hourMinuteSecond.size == 3)
            totalSeconds += hourMinuteSecond[2].toIntOrNull() ?: 0

        return totalSeconds
    }

    /**
     * Formatters are rebuilt lazily by the getters using the freshly read locale. The thread-local
     * server formatters are not cleared, as they use Locale.US.
     */
    @Synchronized
    fun reloadPreferredLocale() {
        preferredLocale = null

        fullDateFormat = null
        longDateFormat = null
        mediumDateFormat = null
        shortDateFormat = null

        longDateShortTimeFormat = null
        shortDateShortTimeFormat = null

        fullTimeFormat = null
        longTimeFormat = null
        mediumTimeFormat = null
        shortTimeFormat = null

        timeZoneFormat = null
    }
}
