package galretor.app.bus

// 登录完成，关闭所有登录页
class SignInFinishEvent
