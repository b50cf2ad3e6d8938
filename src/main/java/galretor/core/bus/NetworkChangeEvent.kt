package galretor.core.bus

//网络变更触发事件
data class NetworkChangeEvent(val connected: Boolean = true)
