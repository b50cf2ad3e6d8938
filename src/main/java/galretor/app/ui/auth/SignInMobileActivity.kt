/*
 * Runs the mobile-number sign-in screen in one of three modes read from the launching intent:
 * verification code, password, or password reset. setup hides and shows rows for the mode and
 * routes every text change into onInputChanged, which recomputes the enabled state of both buttons
 * from the fields, the mode and the ticking flag. sendCode requests a code and starts a 59-second
 * countdown that blocks resending. A successful code or WeChat login stores the returned token on
 * the user, opens the Session and posts SignInFinishEvent. Every instance subscribed to that event
 * finishes.
 */
package galretor.app.ui.auth

import android.os.Bundle
import android.os.CountDownTimer
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.bus.SignInFinishEvent
import galretor.app.config.Config
import galretor.app.helper.ThirdHelper
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.app.ui.common.WebActivity
import galretor.core.annotation.AutoHideKeyboard
import galretor.core.bus.RxBus
import galretor.core.bus.SessionChangeEvent
import galretor.core.extensions.bindExtra
import galretor.core.extensions.gone
import galretor.core.extensions.onRXEvent
import galretor.core.extensions.onRXTextChanged
import galretor.core.extensions.resColor
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toastOnError
import galretor.core.extensions.toVisibility
import galretor.core.extensions.visible
import galretor.core.extensions.withLoading
import galretor.core.store.Session
import galretor.core.utils.AppUtils
import galretor.core.utils.KeyboardUtils
import galretor.core.widget.SimpleToast

import kotlinx.android.synthetic.main.activity_sign_in_mobile.*

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

@AutoHideKeyboard
class SignInMobileActivity : BaseActivity() {

    /**
     * Each mode chooses which input rows setup shows and which credential onInputChanged accepts
     * for enabling loginTV.
     */
    enum class Mode {
        Code, Password, PasswordReset
    }

    private val mode : Mode by bindExtra("mode")

    private val thirdInfo : String by bindExtra("thirdInfo")

    /**
     * Stays true while the countdown runs, so onInputChanged keeps sendCodeTV disabled even with a
     * number entered.
     */
    var ticking = false
    var countdownTimer: CountDownTimer? = null

    /**
     * Holds the zone without the plus sign. A property initializer does not call the setter, so
     * zoneCodeTV is only rewritten on later assignments.
     */
    var zoneCode : String = "86"
        set(value) {
            field = value
            zoneCodeTV.text = "+" + zoneCode
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in_mobile)

        setup()
    }

    private fun setup() {
        actionDivider.gone()
        backIV.onClick { finish() }
        clearIV.gone()
        clearIV.onClick { mobileET.text = null }
        // isSelected records the current state, so each tap flips between plain and masked
        // password text.
        passwordTintIV.onClick {
            passwordTintIV.isSelected = !passwordTintIV.isSelected
            if (passwordTintIV.isSelected) { // 显示密码
                passwordET.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                passwordET.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        // Code mode takes the else branch and keeps the layout's default rows.
        when (mode) {
            Mode.Password -> {
                loginTitleTV.text = "密码登录"
                rightTV.text = "验证码登录"
                rightTV.onClick { finish() }
                rightTV.visible()
                codeInputLL.gone()
                codeLineV.gone()
                passwordInputLL.visible()
                passwordLineV.visible()
                forgotTV.visible()
                // Opens a second instance of this activity in PasswordReset mode on top of this
                // one.
                forgotTV.onClick { startActivity<SignInMobileActivity>("mode" to Mode.PasswordReset) }
            }
            Mode.PasswordReset -> {
                loginTitleTV.text = "修改密码"
                thirdTitleTV.gone()
                thirdLL.gone()
                protocolLL.gone()
                contactTV.visible()
                passwordInputLL.visible()
                passwordLineV.visible()
            }
            else -> {

            }
        }

        KeyboardVisibilityEvent.setEventListener(
                this
        ) { _ -> }

        onRXEvent(SessionChangeEvent::class.java) { finish() }

        // Input checking
        onRXTextChanged(mobileET) { onInputChanged() }
        onRXTextChanged(codeET) { onInputChanged() }
        onRXTextChanged(passwordET) { onInputChanged() }
        sendCodeTV.onClick { sendCode() }
        loginTV.onClick { signIn() }
        zoneCodeTV.onClick { }

        // 协议
        protocolTV.onClick {
            checkProtocol { startActivity<WebActivity>("url" to Config.info.protocolUrl, "title" to "用户协议") }
        }
        // 第三方登录
        wechatIV.onClick {
            checkProtocol {
                thirdLogin()
            }
        }
        // 勾选协议
        protocolLL.onClick { protocolLL.isSelected = !protocolLL.isSelected }

        // EventBus
        RxBus.defaultBus.toAutoLifecycleObservable(this, SignInFinishEvent::class.java)
                .subscribeNext {
                    finish()
                }
    }

    /**
     * The protocolLL selection is the consent flag: without it the action is skipped and a toast
     * shown instead.
     */
    internal fun checkProtocol(action: () -> Unit) {
        if (protocolLL.isSelected) action()
        else {
            SimpleToast.show("请阅读勾选下方协议")
        }
    }

    /**
     * Validates before any request, so an invalid number never reaches Net.sendCode and focus
     * returns to mobileET.
     */
    private fun sendCode() {
        if (!isPhoneValid()) {
            SimpleToast.show("请输入正确的手机号码")
            KeyboardUtils.showKeyboard(mobileET)
            return
        }
        Net.sendCode(mobileET.text.toString().replace(" ", ""))
                .bindToLifecycle(this)
                .withLoading(this)
                .toastOnError()
                .subscribeNext {
                    // The countdown starts only after the server succeeds, so a failed send leaves
                    // the button usable.
                    countdown()
                    KeyboardUtils.showKeyboard(codeET)
                }
    }

    private fun signIn() {
        KeyboardUtils.hideKeyboard(this)
        // Stripped as in sendCode, so the login names the number the code was sent to.
        val phone = mobileET.text.toString().replace(" ", "")
        val code = codeET.text.toString()
        val password = passwordET.text.toString()
        when (mode) {
            // Only Code mode sends a request, so a tap on loginTV in the other modes does nothing.
            Mode.Code -> {
                Net.login(phone, code)
                        .bindToLifecycle(this)
                        .withLoading(this)
                        .toastOnError()
                        .subscribeNext {
                            // A response without data signs nothing in. The token is copied onto
                            // the user before Session.open so the stored user carries it.
                            it.data?.let {
                                it.user.localToken = it.token
                                Session.open(it.user)

                                RxBus.defaultBus.post(SignInFinishEvent())
                            }
                        }
            }
            else -> {}
        }
    }

    private fun countdown() {
        // Cancels any earlier timer so two timers never write to the same label.
        countdownTimer?.cancel()
        ticking = true
        // Called at once so the button turns disabled before the first tick arrives.
        onInputChanged()
        countdownTimer = object: CountDownTimer(59000, 1000) {
            override fun onFinish() {
                ticking = false
                sendCodeTV.text = "获取验证码"
                onInputChanged()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 45500 ms remaining shows as 45s.
                sendCodeTV.text = "获取验证码（${millisUntilFinished / 1000}s）"
            }
        }.start()
    }

    private fun onInputChanged() {
        sendCodeTV.isEnabled = (mobileET.text.isNotEmpty() && !ticking)
        // The hint colour applies only when disabled and idle, so the countdown label keeps the
        // main colour while disabled.
        sendCodeTV.textColor = resColor(if (sendCodeTV.isEnabled || ticking) R.color.text_main else R.color.text_hint)
        clearIV.visibility = mobileET.text.isNotBlank().toVisibility()
        // Code mode needs a code, Password mode needs a password, and PasswordReset, excluded by
        // neither clause, accepts either one.
        loginTV.isEnabled = isPhoneValid() && ( (mode != Mode.Password && codeET.text.isNotBlank()) || (mode != Mode.Code && passwordET.text.isNotBlank()) )

    }

    /**
     * 检查手机号码是否合法
     */
    private fun isPhoneValid(): Boolean {
        val phone = mobileET.text.toString()
                .replace(" ", "")
        // Zone 86 needs exactly 11 characters after spaces are removed, so "138 0013 8000" passes.
        // Other zones only need a non-blank number.
        return !phone.isBlank() && ((zoneCode == "86" && phone.length == 11) || (zoneCode != "86"))
    }

    override fun onDestroy() {
        // Stops the timer so its callbacks no longer touch views after the activity is destroyed.
        countdownTimer?.cancel()
        super.onDestroy()
    }

    internal fun thirdLogin() {
        if (!AppUtils.isWeixinInstalled()) {
            SimpleToast.show("客户端未安装")
            return
        }

        ThirdHelper.loginByWX{ code ->
            if (!isDestroyed) {
                Net.loginWithWechat(code)
                        .bindToLifecycle(this)
                        .withLoading(this)
                        .toastOnError()
                        .subscribeNext {
                            it.data?.let {
                                it.user.localToken = it.token
                                Session.open(it.user)
                                RxBus.defaultBus.post(SignInFinishEvent())
                            }
                        }
            }
        }
    }
}
