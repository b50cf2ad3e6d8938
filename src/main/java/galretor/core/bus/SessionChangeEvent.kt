package galretor.core.bus

//账户变更触发事件
data class SessionChangeEvent(val has: Boolean = false)
