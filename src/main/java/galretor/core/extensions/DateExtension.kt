/*
 * Formats millisecond or second timestamps into relative or dated strings and parses date text.
 * Day bucketing compares calendar year and day-of-year against now, not elapsed hours. Hours are
 * 12-hour (hh) with a period prefix chosen from TimePrefix by hour of day.
 */
package galretor.core.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

val TimePrefix = arrayOf("凌晨", "上午", "中午", "下午")

/**
 * A zero receiver means now. If the year differs or the gap is over 6 days, the full date is
 * shown. For 2 to 6 days, the weekday is shown; 1 day gives the yesterday label and 0 gives today.
 * For example, 15:30 two days ago gives the weekday, prefix index 3 and "03:30".
 */
fun Long.toFriendlyData(): String {
    var time = this
    val now = Calendar.getInstance()

    if (time == 0L) {
        time = now.timeInMillis
    }

    val cTime = Calendar.getInstance()
    cTime.timeInMillis = time

    val hourOfDay = cTime.get(Calendar.HOUR_OF_DAY)
    val hour = when {
        hourOfDay < 5 -> TimePrefix[0]
        hourOfDay < 12 -> TimePrefix[1]
        hourOfDay < 13 -> TimePrefix[2]
        else -> TimePrefix[3]
    }

    // Across a year boundary, year becomes 1, so even yesterday falls into the full-date branch.
    val year = now.get(Calendar.YEAR) - cTime.get(Calendar.YEAR)
    val day = now.get(Calendar.DAY_OF_YEAR) - cTime.get(Calendar.DAY_OF_YEAR)
    if (year > 0 || day > 6) {
        val fmt = SimpleDateFormat("yyyy-MM-dd $hour hh:mm")
        return fmt.format(cTime.time)
    }

    val week = when {
        day > 1 -> {
            val fmt = SimpleDateFormat("EEEE $hour hh:mm")
            return fmt.format(cTime.time.time)
        }
        day > 0 -> {
            val fmt = SimpleDateFormat(" $hour hh:mm")
            "昨天" + fmt.format(cTime.time)
        }
        else -> {
            val fmt = SimpleDateFormat(" $hour hh:mm")
            "今天" + fmt.format(cTime.time)
        }
    }

    return week
}

/**
 * True when both times fall on the same day and this is less than 300 seconds after other. If this
 * precedes other, the difference is negative and also passes.
 */
fun Long.isCloseEnoughFrom(other: Long?) =
        isSameDayFrom(other) && (this - (other ?: 0L)) / 1000 < 300

fun Long.isSameDayFrom(other: Long?): Boolean {
    if (other == null) {
        return false
    }
    // Rejects other only when it is more than 24 hours after this. Otherwise year and day-of-year
    // decide.
    if (other - this > 86400000) {
        return false
    }
    val time = Calendar.getInstance()
    time.timeInMillis = this

    val otherTime = Calendar.getInstance()
    otherTime.timeInMillis = other

    return time.get(Calendar.YEAR) == otherTime.get(Calendar.YEAR) &&
            time.get(Calendar.DAY_OF_YEAR) - otherTime.get(Calendar.DAY_OF_YEAR) == 0
}

fun Long.toDayDividerContent(): String =
        SimpleDateFormat("yyyy-MM-dd").format(Date(this))


val Long.dndTime: String
    get() {
        // The receiver is in seconds. Zero returns an empty string.
        var time = this * 1000
        val now = Calendar.getInstance()

        if (time == 0L) {
            return ""
        }

        val cTime = Calendar.getInstance()
        cTime.timeInMillis = time

        val hourOfDay = cTime.get(Calendar.HOUR_OF_DAY)
        val hour = when {
            hourOfDay < 5 -> TimePrefix[0]
            hourOfDay < 12 -> TimePrefix[1]
            hourOfDay < 13 -> TimePrefix[2]
            else -> TimePrefix[3]
        }

        val fmt = SimpleDateFormat("M/d $hour hh:mm")
        return fmt.format(cTime.time)
    }

// 时长
fun Long.toHMS(): String {
    // Takes seconds. For example, 3725 gives "01:02:05"; hours are not capped, so 360000 gives
    // "100:00:00".
    val hour = this / 3600
    val minute = this % 3600 / 60
    val second = this % 60
    return "${getTimeFormat(hour)}:${getTimeFormat(minute)}:${getTimeFormat(second)}"
}

// 两位数
fun getTimeFormat(n: Long): String = if (n in 0..9) "0$n" else n.toString()

/**
 * The extension and the top-level function would both compile to static getTimeFormat(long), so
 * the JVM names must differ.
 */
@JvmName("longTimeFormat")
fun Long.getTimeFormat(): String = getTimeFormat(this)

val Long.timeFormat: String
    @JvmName("timeFormatOf") get() = getTimeFormat(this)

/**
 * Parses yyyy-MM-dd HH:mm:ss; null when the text is null or does not parse.
 */
fun getDate(s: String?): Date? = try {
    // A new formatter is built per call with the default locale and time zone. Any parse exception
    // becomes null.
    s?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(it) }
} catch (e: Exception) {
    null
}

/**
 * Renamed for the same JVM signature clash with getDate(String).
 */
@JvmName("stringGetDate")
fun String?.getDate(): Date? = getDate(this)

val String?.date: Date?
    @JvmName("dateOf") get() = getDate(this)
