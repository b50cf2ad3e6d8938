package galretor.core.annotation

//自动隐藏输入法
@Retention(AnnotationRetention.RUNTIME)
annotation class AutoHideKeyboard
