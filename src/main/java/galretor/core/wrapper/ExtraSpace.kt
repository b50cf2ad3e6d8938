package galretor.core.wrapper

import galretor.core.R
import galretor.core.extensions.asDp

/**
 * 列表空出一块空间
 *
 * @param size 占位的宽度
 * @param horizontal 是否作为占位水平占位
 * @param backgroundColor 占位的背景颜色
 */
data class ExtraSpace(
    val size: Int = asDp(8),
    val horizontal: Boolean = false,
    val backgroundColor: Int = R.color.transparent
)
