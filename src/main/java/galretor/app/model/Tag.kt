package galretor.app.model

import android.graphics.Color

/**
 * A product label with its colour (#RRGGBB).
 */
data class Tag(val name: String?, val color: String?) {
    val localColorInt: Int
        get() = try {
            Color.parseColor(color)
        } catch (e: Exception) {
            Color.GRAY
        }
}
