package galretor.app.bus

// 首页滚动越过顶部区域
data class HomeFragmentScrollEvent(val triggered: Boolean)
