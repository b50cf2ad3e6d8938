/*
 * Resource and size helpers that all read Core.instance, so they work only after Core.onCreate has
 * run. Several come as a top-level function plus an Int-receiver form, and @JvmName keeps those
 * forms from clashing as static methods that take an int.
 */
package galretor.core.extensions

import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.core.content.ContextCompat

import galretor.core.Core

import kotlin.math.ceil

/**
 * Scales by display density and truncates the result: at density 2.75, 10 dp gives 27.5, which
 * becomes 27.
 */
fun asDp(dp: Int): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Core.instance.resources.displayMetrics
).toInt()

@JvmName("intAsDp")
fun Int.asDp(): Int = asDp(this)

val Int.asDp: Int
    get() = asDp(this)

/**
 * Spaces about widthPx wide at textSizeSp, to leave room for a label drawn over the start of a
 * text.
 */
fun blanks(widthPx: Int, textSizeSp: Int): String {
    val paint = Paint().apply {
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat(), Core.instance.resources.displayMetrics
        )
    }
    // If the measured space width is zero, an empty string is returned rather than dividing by
    // zero.
    val space = paint.measureText(" ").takeIf { it > 0 } ?: return ""
    // Rounds up so the spaces cover at least widthPx: 50 px with 6 px spaces gives ceil(8.33) = 9
    // spaces.
    return " ".repeat(ceil(widthPx / space).toInt())
}

@JvmName("intBlanks")
fun Int.blanks(textSizeSp: Int): String = blanks(this, textSizeSp)

fun resColor(id: Int): Int = ContextCompat.getColor(Core.instance, id)

/**
 * The non-null assertion turns a null lookup result into an exception.
 */
fun resColorStateList(id: Int): ColorStateList = ContextCompat.getColorStateList(Core.instance, id)!!

fun resDrawable(id: Int): Drawable? = ContextCompat.getDrawable(Core.instance, id)

fun resString(id: Int): String = Core.instance.getString(id)

@JvmName("intResString")
fun Int.resString(): String = resString(this)
