package galretor.app.bus

// 切换首页标签：0 首页，1 竞拍，2 拼卡，3 我的
data class MainTabEvent(val index: Int)
