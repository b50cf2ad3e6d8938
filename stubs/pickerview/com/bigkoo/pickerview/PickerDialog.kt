// Part of the stand-in for Android-PickerView 3.x (com.bigkoo.pickerview), which no registry here
// serves: the dialog both pickers show, NumberPicker columns with cancel and confirm buttons.
package com.bigkoo.pickerview

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker

/** Shows the columns; confirm calls onSubmit with its button, then closes. */
internal fun showPickerDialog(context: Context, columns: List<NumberPicker>, cancelColor: Int?, submitColor: Int?, onSubmit: (View) -> Unit) {
    val row = LinearLayout(context)
    columns.forEach { row.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
    val dialog = AlertDialog.Builder(context).setView(row).setNegativeButton("取消", null).setPositiveButton("确定", null).show()
    cancelColor?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(it) }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply {
        submitColor?.let(::setTextColor)
        setOnClickListener { onSubmit(it); dialog.dismiss() }
    }
}
