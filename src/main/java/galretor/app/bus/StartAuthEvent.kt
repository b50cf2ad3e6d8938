package galretor.app.bus

// 请求登录
class StartAuthEvent
