/*
 * Abstract source of the server domain and WeChat credentials, supplied by subclasses.
 */
package galretor.core

abstract class ConfigInfo {

    abstract fun getDomain(): String

    abstract fun getWechatId(): String

    abstract fun getWechatSecret(): String


}
