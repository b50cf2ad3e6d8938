// Stand-in for Android-PickerView 3.x's TimePickerView (com.bigkoo.pickerview), which no registry
// here serves: only the members this app calls. show() opens a dialog with a NumberPicker column
// per field setType turns on (year, month, day, hour, minute, second), labelled by setLabel, from
// setDate within setRangDate (default 1900-2100); confirm gives the listener the date. The other
// builder options are kept only.
package com.bigkoo.pickerview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import java.util.Calendar
import java.util.Date

/**
 * Each show edits a clone of the date, so a cancel leaves setDate's value for the next show,
 * unlike the library's reused wheels. A column's bounds narrow to the range's start or end only
 * while every earlier column equals it: with a start in month index 2 of its year, the month
 * column begins at 2 only in that year and runs from 0 in later years.
 */
class TimePickerView private constructor(private val builder: Builder) {
    private var date: Calendar = builder.date ?: Calendar.getInstance()

    fun interface OnTimeSelectListener {
        fun onTimeSelect(date: Date, v: View?)
    }

    fun setDate(date: Calendar?) { this.date = date?.clone() as Calendar? ?: Calendar.getInstance() }

    fun show() {
        val b = builder
        val start = b.start ?: Calendar.getInstance().apply { set(1900, 0, 1, 0, 0, 0) }
        val end = b.end ?: Calendar.getInstance().apply { set(2100, 11, 31, 23, 59, 59) }
        val cal = date.clone() as Calendar
        val pickers = FIELDS.indices.map { i -> if (b.type[i]) NumberPicker(b.context) else null }

        fun refresh() {
            if (cal.before(start)) cal.timeInMillis = start.timeInMillis
            if (cal.after(end)) cal.timeInMillis = end.timeInMillis
            FIELDS.forEachIndexed { i, f ->
                val p = pickers[i] ?: return@forEachIndexed
                val atStart = (0 until i).all { cal.get(FIELDS[it]) == start.get(FIELDS[it]) }
                val atEnd = (0 until i).all { cal.get(FIELDS[it]) == end.get(FIELDS[it]) }
                p.minValue = if (atStart) start.get(f) else cal.getActualMinimum(f)
                p.maxValue = if (atEnd) end.get(f) else cal.getActualMaximum(f)
                p.value = cal.get(f)
            }
        }

        pickers.forEachIndexed { i, p ->
            p ?: return@forEachIndexed
            val f = FIELDS[i]
            p.setFormatter { v -> "${if (f == Calendar.MONTH) v + 1 else v}${b.labels[i]}" }
            p.setOnValueChangedListener { _, _, v ->
                // The day is kept within the new month, so 31 March to February gives 28 or 29.
                val day = cal.get(Calendar.DAY_OF_MONTH)
                cal.set(Calendar.DAY_OF_MONTH, 1)
                cal.set(f, v)
                if (f != Calendar.DAY_OF_MONTH) cal.set(Calendar.DAY_OF_MONTH, minOf(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)))
                refresh()
            }
        }
        refresh()
        showPickerDialog(b.context, pickers.filterNotNull(), b.cancelColor, b.submitColor) { b.listener.onTimeSelect(cal.time, it) }
    }

    class Builder(internal val context: Context, internal val listener: OnTimeSelectListener) {
        internal var type = booleanArrayOf(true, true, true, false, false, false)
        internal var labels = Array(6) { "" }
        internal var date: Calendar? = null
        internal var start: Calendar? = null
        internal var end: Calendar? = null
        internal var cancelColor: Int? = null
        internal var submitColor: Int? = null
        private val kept = HashMap<String, Any?>()

        fun setType(type: BooleanArray) = apply { this.type = type }
        fun setLabel(year: String, month: String, day: String, hours: String, mins: String, seconds: String) =
            apply { labels = arrayOf(year, month, day, hours, mins, seconds) }
        fun setDate(date: Calendar?) = apply { this.date = date }
        fun setRangDate(startDate: Calendar?, endDate: Calendar?) = apply { start = startDate; end = endDate }
        fun setCancelColor(color: Int) = apply { cancelColor = color }
        fun setSubmitColor(color: Int) = apply { submitColor = color }
        fun isCenterLabel(centerLabel: Boolean) = apply { kept["centerLabel"] = centerLabel }
        fun setDividerColor(color: Int) = apply { kept["dividerColor"] = color }
        fun setContentSize(size: Int) = apply { kept["contentSize"] = size }
        fun setBackgroundId(color: Int) = apply { kept["backgroundId"] = color }
        fun setDecorView(decorView: ViewGroup?) = apply { kept["decorView"] = decorView }
        fun build() = TimePickerView(this)
    }

    private companion object {
        val FIELDS = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)
    }
}
