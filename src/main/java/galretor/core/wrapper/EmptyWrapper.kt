package galretor.core.wrapper

/**
 * 空数据占位
 */
data class EmptyWrapper(
    val content: String = "暂无相关内容",

    val heightDp:Int = 0
)
