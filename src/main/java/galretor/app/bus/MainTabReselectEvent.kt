package galretor.app.bus

// 再次选中当前标签
data class MainTabReselectEvent(val index: Int, val fromTab: Boolean)
