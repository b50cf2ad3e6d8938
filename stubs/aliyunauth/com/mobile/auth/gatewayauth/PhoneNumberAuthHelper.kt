// Stand-in for Aliyun number auth (com.mobile.auth.gatewayauth), which no registry here serves: only
// the members this app calls. With no carrier here, getLoginToken opens no login page and answers,
// posted on the main thread, onTokenFailed with a TokenRet JSON of code CODE_NO_CARRIER: not the
// success code "600000" nor a cancel, so the app goes on to its own sign-in screens. The SDK info
// and the configs (AuthUIConfig keeps each setting by setter name) are kept; quitLoginPage has no
// page to close.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import org.json.JSONObject

interface TokenResultListener {
    fun onTokenSuccess(ret: String)
    fun onTokenFailed(ret: String)
}

class PhoneNumberAuthHelper private constructor(val context: Context, val listener: TokenResultListener) {
    var sdkInfo: String? = null
    var uiConfig: AuthUIConfig? = null
    val xmlConfigs = mutableListOf<AuthRegisterXmlConfig>()

    fun setAuthSDKInfo(info: String?) { sdkInfo = info }

    fun setAuthUIConfig(config: AuthUIConfig?) { uiConfig = config }

    fun addAuthRegisterXmlConfig(config: AuthRegisterXmlConfig) { xmlConfigs += config }

    fun getLoginToken(context: Context, timeout: Int) {
        val ret = JSONObject().put("code", CODE_NO_CARRIER).put("msg", "no carrier network here").toString()
        Handler(Looper.getMainLooper()).post { listener.onTokenFailed(ret) }
    }

    /** Closes the login page; getLoginToken never opens one here. */
    fun quitLoginPage() {}

    companion object {
        const val CODE_NO_CARRIER = "600900"

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener) = PhoneNumberAuthHelper(context.applicationContext ?: context, listener)
    }
}

class AuthUIConfig private constructor(val values: Map<String, Any?>) {
    class Builder {
        private val values = HashMap<String, Any?>()
        private fun put(key: String, value: Any?) = apply { values[key] = value }

        fun setLightColor(v: Boolean) = put("LightColor", v)
        fun setStatusBarColor(v: Int) = put("StatusBarColor", v)
        fun setNavHidden(v: Boolean) = put("NavHidden", v)
        fun setSloganHidden(v: Boolean) = put("SloganHidden", v)
        fun setPrivacyState(v: Boolean) = put("PrivacyState", v)
        fun setPrivacyOffsetY_B(v: Int) = put("PrivacyOffsetY_B", v)
        fun setPrivacyTextSize(v: Int) = put("PrivacyTextSize", v)
        fun setAppPrivacyColor(base: Int, link: Int) = put("AppPrivacyColor", listOf(base, link))
        fun setCheckboxHidden(v: Boolean) = put("CheckboxHidden", v)
        fun setNumFieldOffsetY(v: Int) = put("NumFieldOffsetY", v)
        fun setNumberColor(v: Int) = put("NumberColor", v)
        fun setNumberSize(v: Int) = put("NumberSize", v)
        fun setLogBtnOffsetY(v: Int) = put("LogBtnOffsetY", v)
        fun setLogBtnBackgroundPath(v: String?) = put("LogBtnBackgroundPath", v)
        fun setLogBtnHeight(v: Int) = put("LogBtnHeight", v)
        fun setLogBtnMarginLeftAndRight(v: Int) = put("LogBtnMarginLeftAndRight", v)
        fun setLogBtnText(v: String?) = put("LogBtnText", v)
        fun setLogBtnTextSize(v: Int) = put("LogBtnTextSize", v)
        fun setSwitchAccHidden(v: Boolean) = put("SwitchAccHidden", v)
        fun setWebNavReturnImgPath(v: String?) = put("WebNavReturnImgPath", v)
        fun setWebNavTextSize(v: Int) = put("WebNavTextSize", v)
        fun setWebNavTextColor(v: Int) = put("WebNavTextColor", v)
        fun setWebNavColor(v: Int) = put("WebNavColor", v)
        fun create() = AuthUIConfig(HashMap(values))
    }
}

class AuthRegisterXmlConfig private constructor(val layoutId: Int, val delegate: AbstractPnsViewDelegate?) {
    class Builder {
        private var layoutId = 0
        private var delegate: AbstractPnsViewDelegate? = null

        fun setLayout(layoutId: Int, delegate: AbstractPnsViewDelegate?) = apply {
            this.layoutId = layoutId
            this.delegate = delegate
        }

        fun build() = AuthRegisterXmlConfig(layoutId, delegate)
    }
}
