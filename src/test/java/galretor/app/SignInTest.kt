/*
 * Drives the app's sign-in screens against StubServer: SMS-code sign-in with its send-code
 * countdown, refused numbers and codes, the password screen's login button, the number-auth path
 * that a signed-out action takes, and WeChat sign-in with its agreement and install checks. Most
 * tests reach the mobile screen by clicking phoneTV on the sign-in screen, and they follow each
 * started activity with opened. waitUntil keeps checking while the app's network calls finish.
 * Session.current is the shared state that every test reads to tell whether someone is signed in.
 */
package galretor.app

import android.content.Intent
import android.os.Looper
import android.view.View

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.tencent.mm.opensdk.modelbase.BaseResp

import galretor.app.helper.AuthHelper
import galretor.app.helper.ThirdHelper
import galretor.app.net.Net
import galretor.app.ui.auth.SignInActivity
import galretor.app.ui.auth.SignInMobileActivity
import galretor.app.ui.common.SplashActivity
import galretor.core.Core
import galretor.core.store.Session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import stubserver.StubServer

import java.lang.ref.WeakReference
import java.time.Duration

class SignInTest : AccountAppTest() {

    @Test
    fun anSmsCodeSignsInClosesEverySignInScreenAndSurvivesARestart() {
        val main = startMe()
        val signIn = signInScreen(main)
        val mobile = signIn.also { it.click(R.id.phoneTV) }.let(::opened)
        mobile.type(R.id.mobileET, StubServer.SEEDED_MOBILE)
        mobile.click(R.id.sendCodeTV)
        // Sending starts a countdown shown as the label plus a parenthesised suffix, and the
        // button stays disabled while it runs.
        waitUntil { mobile.text(R.id.sendCodeTV).startsWith("获取验证码（") }
        assertFalse(mobile.findViewById<View>(R.id.sendCodeTV).isEnabled)
        // Advancing the main looper's clock by 60 seconds runs the whole countdown, after which
        // the label shows its plain text again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("获取验证码", mobile.text(R.id.sendCodeTV))

        // The code has to be the one the server recorded for this number, so it is read back from
        // server instead of typed as a constant.
        mobile.type(R.id.codeET, server.lastSmsCode(StubServer.SEEDED_MOBILE))
        mobile.click(R.id.loginTV)
        // A successful login closes both the mobile screen and the sign-in screen under it.
        waitUntil { mobile.isFinishing && signIn.isFinishing }
        val user = Session.current!!.user
        assertEquals("u1", user.id)
        // Switching tabs away and back makes the Me tab show the signed-in user's name and id.
        main.click(R.id.tabHomeRL)
        main.click(R.id.tabMeRL)
        waitUntil { main.texts().containsAll(listOf("卡友小林", "玩家号：u1")) }

        // Clearing the in-memory session and rerunning Core's onCreate acts as a cold start: the
        // same user must come back from storage, and its token must still work against the server.
        Session.current = null
        Core.instance.onCreate()
        assertEquals(user, Session.current!!.user)
        assertEquals("卡友小林", await(Net.getProfile()).data!!.name)
    }

    @Test
    fun aBadNumberOrAWrongOrEmptyCodeIsRefusedAndANewNumberGetsANewAccount() {
        val mobile = signInScreen(startMe()).also { it.click(R.id.phoneTV) }.let(::opened)
        // A seven-digit number is refused with a toast before any request is sent.
        mobile.type(R.id.mobileET, "1390000")
        mobile.click(R.id.sendCodeTV)
        assertEquals("请输入正确的手机号码", lastToast())

        // Spaces are dropped before sending, since the server files the code under 13912345678.
        mobile.type(R.id.mobileET, "139 1234 5678")
        mobile.click(R.id.sendCodeTV)
        waitUntil { server.lastSmsCode("13912345678") != null }
        assertFalse(mobile.findViewById<View>(R.id.loginTV).isEnabled)
        // Picks a code that cannot match the one sent: 111111 when the server sent 000000, and
        // 000000 otherwise.
        mobile.type(R.id.codeET, if (server.lastSmsCode("13912345678") == "000000") "111111" else "000000")
        mobile.click(R.id.loginTV)
        waitUntil { lastToast() == "验证码错误" }
        // A wrong code signs nobody in and leaves the screen open for another try.
        assertNull(Session.current)
        assertFalse(mobile.isFinishing)

        mobile.type(R.id.codeET, server.lastSmsCode("13912345678"))
        mobile.click(R.id.loginTV)
        waitUntil { mobile.isFinishing }
        // An unknown number gets a new account whose name ends with the number's last four digits,
        // 5678 here.
        assertEquals("卡友5678", Session.current!!.user.name)
        assertEquals("13912345678", Session.current!!.user.mobile)
    }

    @Test
    fun thePasswordScreenTakesTheLoginOnceANumberAndAPasswordAreTyped() {
        // Opens the mobile screen straight in Password mode through the mode extra.
        val screen = start(Intent(Core.instance, SignInMobileActivity::class.java).putExtra("mode", SignInMobileActivity.Mode.Password))
        screen.type(R.id.mobileET, StubServer.SEEDED_MOBILE)
        // The login button stays disabled until both the number and the password are filled in.
        assertFalse(screen.findViewById<View>(R.id.loginTV).isEnabled)
        screen.type(R.id.passwordET, "secret")
        assertTrue(screen.findViewById<View>(R.id.loginTV).isEnabled)
    }

    @Test
    fun aSessionOnlyActionSignedOutGoesThroughNumberAuthToTheSignInScreen() {
        val main = startApp()
        Router.navigate(Core.instance, "/pages/order-list/order-list")
        val signIn = opened(main)
        assertEquals(SignInActivity::class.java, signIn.javaClass)
        // getBooleanExtra defaults to true here, so a false result means the router set third to
        // false explicitly.
        assertFalse(signIn.intent.getBooleanExtra("third", true))
        // Main screens of earlier tests still listen on the app-wide bus and ask too.
        waitUntil { true }
        // Drops the starts queued on main by those bus listeners, so they do not mix into what the
        // later checks read.
        shadowOf(main).clearNextStartedActivities()

        // One click on the protocol row leaves the agreement unchecked, as the refusal toast that
        // follows shows, and the phone button then starts nothing.
        signIn.click(R.id.protocolLL)
        signIn.click(R.id.phoneTV)
        assertEquals("请阅读勾选下方协议", lastToast())
        assertNull(shadowOf(signIn).peekNextStartedActivity())
        // A back press alone keeps the screen open; only the back icon closes it and sets
        // SplashActivity.skip.
        signIn.onBackPressed()
        assertFalse(signIn.isFinishing)
        signIn.click(R.id.backIV)
        assertTrue(signIn.isFinishing && SplashActivity.skip)
    }

    @Test
    fun aCancelOnTheNumberAuthPageSkipsSignIn() {
        val main = startApp()
        // On a device with a carrier the SDK's page shows; its back button answers with the cancel code.
        ReflectionHelpers.setStaticField(AuthHelper::class.java, "currentActivity", WeakReference(main))
        // The helper's listener is fetched by reflection and fed the cancel code 700000; the app
        // must then set skip and start nothing.
        ReflectionHelpers.callInstanceMethod<PhoneNumberAuthHelper>(AuthHelper, "getInstance").listener
            .onTokenFailed("""{"code":"700000","msg":"用户取消操作"}""")
        assertTrue(SplashActivity.skip)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun weChatSignsInANewAccountAndClosesTheSignInScreens() {
        installWeChat()
        val signIn = signInScreen(startMe())
        signIn.click(R.id.wechatTV)
        // The WeChat reply with ERR_OK and an auth code signs in, and the screen that received the
        // reply closes along with the sign-in screen.
        val entry = weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-auth-1")
        waitUntil { signIn.isFinishing }
        assertTrue(entry.isFinishing)
        assertTrue(Session.current!!.user.name!!.startsWith("新卡友"))
    }

    @Test
    fun theNumberAuthPagesWeChatButtonStartsWeChatSignIn() {
        installWeChat()
        // With third set, the sign-in screen starts WeChat sign-in by itself, so no click comes
        // before the reply.
        val signIn = launch<SignInActivity>("third" to true)
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-auth-2")
        waitUntil { signIn.isFinishing }
        assertTrue(Session.current!!.user.name!!.startsWith("新卡友"))
    }

    @Test
    fun weChatNeedsTheAgreementAndTheAppAndACancelSignsNobodyIn() {
        val mobile = signInScreen(startMe()).also { it.click(R.id.phoneTV) }.let(::opened) as SignInMobileActivity
        // The checks come in order: agreement first, then whether WeChat is installed, then the
        // reply; a cancel reply closes only the reply screen.
        mobile.click(R.id.wechatIV)
        assertEquals("请阅读勾选下方协议", lastToast())
        mobile.click(R.id.protocolLL)
        mobile.click(R.id.wechatIV)
        assertEquals("客户端未安装", lastToast())

        installWeChat()
        mobile.click(R.id.wechatIV)
        val entry = weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL)
        waitUntil { entry.isFinishing }
        assertNull(Session.current)
        assertFalse(mobile.isFinishing)
    }
}
