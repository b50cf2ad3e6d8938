/*
 * Sign-in screen offering phone sign-in or WeChat sign-in, each gated by a protocol checkbox that
 * starts ticked. A WeChat login sends the WeChat result to Net.loginWithWechat, opens a Session
 * for the returned user and posts SignInFinishEvent. The bus subscription in setup answers that
 * event by clearing AppShare.initInfo and finishing. Back presses are ignored, so the close button
 * is the way out.
 */
package galretor.app.ui.auth

import android.os.Bundle
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import galretor.app.AppShare
import galretor.app.R
import galretor.app.bus.SignInFinishEvent
import galretor.app.config.Config
import galretor.app.helper.ThirdHelper
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.app.ui.common.SplashActivity
import galretor.app.ui.common.WebActivity
import galretor.core.bus.RxBus
import galretor.core.extensions.bindExtra
import galretor.core.extensions.gone
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toastOnError
import galretor.core.extensions.withLoading
import galretor.core.store.Session
import galretor.core.utils.AppUtils
import galretor.core.widget.SimpleToast
import kotlinx.android.synthetic.main.activity_sign_in.*
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class SignInActivity : BaseActivity() {

    /**
     * Null when the extra is absent; only an explicit true starts the WeChat flow on open.
     */
    val third by bindExtra<Boolean?>("third")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        setup()
        if (third == true) {
            // Fires the listener set in setup, so it must follow setup(); the pre-ticked checkbox
            // lets checkProtocol pass.
            this@SignInActivity.wechatTV.callOnClick()
        }
    }

    private fun setup() {
        actionDivider.gone()
        backIV.imageResource = R.drawable.action_close
        backIV.onClick {
            SplashActivity.setSkip(true)
            finish()
        }
        phoneTV.onClick {
            checkProtocol { startActivity<SignInMobileActivity>("mode" to SignInMobileActivity.Mode.Code) }
        }
        protocolTV.onClick { checkProtocol { startActivity<WebActivity>("url" to Config.info.protocolUrl, "title" to "用户协议") } }
        wechatTV.onClick { checkProtocol { thirdLogin() } }
        protocolLL.onClick { protocolLL.isSelected = !protocolLL.isSelected }
        protocolLL.isSelected = true
        RxBus.defaultBus.toAutoLifecycleObservable(this, SignInFinishEvent::class.java).subscribeNext {
            AppShare.initInfo = null
            finish()
        }
    }

    override fun onBackPressed() {

    }

    private fun checkProtocol(action: () -> Unit) {
        // Runs the action only while the checkbox is selected; otherwise shows a toast and does
        // nothing.
        if (protocolLL.isSelected) {
            action.invoke()
            return
        }
        SimpleToast.show("请阅读勾选下方协议")
    }

    private fun thirdLogin() {
        if (!AppUtils.isWeixinInstalled()) {
            SimpleToast.show("客户端未安装")
            return
        }
        ThirdHelper.loginByWX {
            // The WeChat callback can arrive after this activity is destroyed, and then it returns
            // without calling the server.
            if (isDestroyed) {
                return@loginByWX
            }
            Net.loginWithWechat(it).bindToLifecycle(this).withLoading(this).toastOnError().subscribeNext {
                // A response without data opens no session and posts no event, leaving the screen
                // open.
                it.data?.let { body ->
                    body.user.localToken = body.token
                    Session.open(body.user)
                    RxBus.defaultBus.post(SignInFinishEvent())
                }
            }
        }
    }
}
