package galretor.app.bus

import galretor.app.model.Tab

// 切换拼卡市场的标签
data class MarketTabEvent(val tab: Tab)
