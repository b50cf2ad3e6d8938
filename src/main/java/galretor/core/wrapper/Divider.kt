package galretor.core.wrapper

import android.graphics.Color

/**
 * 简单的分隔符
 */
data class Divider(
    val colorInt: Int = Color.parseColor("#dddddd")
)
