// Stand-in for Android-PickerView 3.x's OptionsPickerView (com.bigkoo.pickerview), which no
// registry here serves: only the members this app calls. show() opens a dialog with up to three
// linked NumberPicker columns (items by toString()) from setSelectOptions; confirm gives the
// listener the picked indexes. The other builder options are kept only.
package com.bigkoo.pickerview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker

/**
 * Each show works on a copy of the builder's indexes, so columns turned before a cancel are
 * forgotten and the next show opens at setSelectOptions again. The library's reused wheels keep
 * their last position instead. Turning a column clamps the later ones into their new lists, so
 * index 5 into a list of 3 becomes 2.
 */
class OptionsPickerView private constructor(private val builder: Builder) {
    private var items1: List<*> = emptyList<Any>()
    private var items2: List<List<*>>? = null
    private var items3: List<List<List<*>>>? = null

    fun interface OnOptionsSelectListener {
        fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
    }

    fun setPicker(options1Items: List<*>, options2Items: List<List<*>>?, options3Items: List<List<List<*>>>?) {
        items1 = options1Items
        items2 = options2Items
        items3 = options3Items
    }

    fun show() {
        val b = builder
        val selected = b.selected.copyOf()
        val levels = if (items3 != null) 3 else if (items2 != null) 2 else 1
        val pickers = List(levels) { NumberPicker(b.context) }

        fun items(level: Int): List<*> = when (level) {
            0 -> items1
            1 -> items2?.getOrNull(selected[0])
            else -> items3?.getOrNull(selected[0])?.getOrNull(selected[1])
        } ?: emptyList<Any>()

        fun refresh(from: Int) {
            for (level in from until levels) {
                val list = items(level)
                val p = pickers[level]
                selected[level] = selected[level].coerceIn(0, maxOf(list.size - 1, 0))
                p.displayedValues = null
                p.minValue = 0
                p.maxValue = maxOf(list.size - 1, 0)
                p.displayedValues = if (list.isEmpty()) arrayOf("") else list.map { it.toString() }.toTypedArray()
                p.value = selected[level]
            }
        }

        pickers.forEachIndexed { level, p ->
            p.setOnValueChangedListener { _, _, v ->
                selected[level] = v
                refresh(level + 1)
            }
        }
        refresh(0)
        showPickerDialog(b.context, pickers, b.cancelColor, b.submitColor) {
            b.listener.onOptionsSelect(selected[0], selected[1], selected[2], it)
        }
    }

    class Builder(internal val context: Context, internal val listener: OnOptionsSelectListener) {
        internal var selected = intArrayOf(0, 0, 0)
        internal var cancelColor: Int? = null
        internal var submitColor: Int? = null
        private val kept = HashMap<String, Any?>()

        fun setSelectOptions(option1: Int, option2: Int, option3: Int) = apply { selected = intArrayOf(option1, option2, option3) }
        fun setCancelColor(color: Int) = apply { cancelColor = color }
        fun setSubmitColor(color: Int) = apply { submitColor = color }
        fun isCenterLabel(centerLabel: Boolean) = apply { kept["centerLabel"] = centerLabel }
        fun setDividerColor(color: Int) = apply { kept["dividerColor"] = color }
        fun setContentTextSize(size: Int) = apply { kept["contentTextSize"] = size }
        fun setBackgroundId(color: Int) = apply { kept["backgroundId"] = color }
        fun setDecorView(decorView: ViewGroup?) = apply { kept["decorView"] = decorView }
        fun build() = OptionsPickerView(this)
    }
}
