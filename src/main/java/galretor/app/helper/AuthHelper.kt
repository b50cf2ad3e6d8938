/*
 * Runs the one-tap phone login. auth keeps the calling activity weakly and records its status bar
 * height, then asks the lazily built SDK helper for a login token with a 5000 ms timeout. The
 * token listener sends the result on: code 600000 with a non-empty token goes to handleToken,
 * which swaps it over the network for a user and opens a session. Failure codes go to skip, switch
 * or byPhone. Each of those three closes the SDK login page, and switch and byPhone first start
 * another sign-in screen from the stored activity if it is still alive.
 */
package galretor.app.helper

import android.annotation.SuppressLint
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import galretor.app.R
import galretor.app.config.Config
import galretor.app.net.Net
import galretor.app.ui.auth.SignInActivity
import galretor.app.ui.auth.SignInMobileActivity
import galretor.app.ui.common.SplashActivity
import galretor.core.Core
import galretor.core.extensions.gone
import galretor.core.extensions.resColor
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toastOnError
import galretor.core.store.Session
import galretor.core.ui.RxActivity
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import java.lang.ref.WeakReference

@SuppressLint("StaticFieldLeak")
object AuthHelper {

    /**
     * Held weakly so this singleton does not keep a finished activity in memory; once the activity
     * is collected, every navigation call here does nothing.
     */
    private var currentActivity: WeakReference<RxActivity>? = null
    /**
     * Read only while the instance below is built, so the layout offsets use the height from the
     * first auth call.
     */
    var statusBarHeight = 0

    @delegate:SuppressLint("StaticFieldLeak")
    private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {

        // Built once, on first access; auth triggers this through getLoginToken after storing the
        // activity and status bar height.
        val result = PhoneNumberAuthHelper.getInstance(
            Core.instance,
            object : TokenResultListener {
                // Only code 600000 with a non-empty token is acted on; any other success payload
                // is only logged.
                override fun onTokenSuccess(ret: String) {
                    Log.d("PhoneNumberAuthHelper", "success:$ret")
                    val result = Core.gson.fromJson(ret, TokenRet::class.java)
                    when (result.code) {
                        "600000" -> result.token?.let { if (it.isNotEmpty()) handleToken(it) }
                    }
                }

                // Code 700000 closes the page through skip, and 700001 goes to code sign-in
                // through switch. Any other failure falls back to SignInActivity through byPhone.
                override fun onTokenFailed(ret: String) {
                    Log.d("PhoneNumberAuthHelper", "failed:$ret")
                    val result = Core.gson.fromJson(ret, TokenRet::class.java)
                    when (result.code) {
                        "700000" -> skip()
                        "700001" -> switch()
                        else -> byPhone()
                    }
                }

            })

        result.setAuthSDKInfo(Config.info.phoneNumberAuthSecret)
        // Vertical offsets subtract the status bar height; with a height of 24 the number field
        // sits at 206 and the login button at 243.
        result.setAuthUIConfig(
            AuthUIConfig.Builder()
                .setLightColor(true)
                .setStatusBarColor(resColor(R.color.white))
                .setNavHidden(true)
                .setSloganHidden(true)
                .setPrivacyState(true)
                .setPrivacyOffsetY_B(27)
                .setPrivacyTextSize(10)
                .setAppPrivacyColor(Color.parseColor("#858585"), resColor(R.color.text_accent))
                .setCheckboxHidden(true)
                .setNumFieldOffsetY(230 - statusBarHeight)
                .setNumberColor(resColor(R.color.text_main))
                .setNumberSize(18)
                .setLogBtnOffsetY(267 - statusBarHeight)
                .setLogBtnBackgroundPath("button")
                .setLogBtnHeight(40)
                .setLogBtnMarginLeftAndRight(30)
                .setLogBtnText("一键登录")
                .setLogBtnTextSize(18)
                .setSwitchAccHidden(true)
                .setWebNavReturnImgPath("action_back")
                .setWebNavTextSize(18)
                .setWebNavTextColor(resColor(R.color.text_main))
                .setWebNavColor(resColor(R.color.white))
                .create()
        )

        // Overlays a custom layout that hides its divider and wires its switch, back and wechat
        // views to switch, skip and byPhone(true).
        result.addAuthRegisterXmlConfig(
            AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.activity_sign_in_token, object : AbstractPnsViewDelegate() {
                    override fun onViewCreated(view: View) {
                        view.findViewById<View>(R.id.actionDivider).gone()
                        view.findViewById<TextView>(R.id.switchTV).onClick { switch() }
                        view.findViewById<ImageView>(R.id.backIV).onClick { skip() }
                        view.findViewById<ImageView>(R.id.wechatIV).onClick { byPhone(true) }
                    }
                })
                .build()
        )

        result
    }


    /**
     * Raises SplashActivity.skip, then closes the login page without starting another screen.
     */
    internal fun skip() {
        SplashActivity.skip = true
        instance.quitLoginPage()
    }

    /**
     * Opens SignInMobileActivity in Code mode; it is also the fallback when handleToken does not
     * finish a login.
     */
    internal fun switch() {
        currentActivity?.get()?.startActivity<SignInMobileActivity>("mode" to SignInMobileActivity.Mode.Code)
        instance.quitLoginPage()
    }

    /**
     * third is passed as an extra to SignInActivity; only the wechat view in the custom layout
     * passes true.
     */
    internal fun byPhone(third: Boolean = false) {
        currentActivity?.get()?.startActivity<SignInActivity>("third" to third)
        instance.quitLoginPage()
    }

    /**
     * Does nothing if the stored activity is gone; otherwise the request is bound to that
     * activity's lifecycle.
     */
    internal fun handleToken(token: String) {
        // Stays false unless the response carries data, so an error or a null-data response ends
        // in switch through doAfterTerminate.
        var complete = false
        currentActivity?.get()?.let {
            Net.loginMobileCode(token)
                .bindToLifecycle(it)
                .toastOnError()
                .doAfterTerminate { if (!complete) switch() }
                .subscribeNext { result ->
                    result.data?.let {
                        // Copies the server token onto the user before the session is opened with
                        // that user.
                        it.user.localToken = it.token
                        Session.open(it.user)
                        instance.quitLoginPage()
                        complete = true
                    }
                }
        }
    }

    fun auth(activity: RxActivity) {
        currentActivity = WeakReference(activity)
        // Must run before the next line touches the instance for the first time, since the UI
        // config reads this value during construction.
        statusBarHeight = ImmersionBar.getStatusBarHeight(activity)
        instance.getLoginToken(Core.instance, 5000)
    }

}
