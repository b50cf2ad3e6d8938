package galretor.app

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.test.platform.app.InstrumentationRegistry

import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth

import galretor.app.ui.auth.SignInActivity
import galretor.app.ui.main.MeFragment
import galretor.core.Core

import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Helpers of the account tests: the Me tab, sign-in screens, dialogs and WeChat's answers. */
abstract class AccountAppTest : AppTest() {

    /** The launcher, then the Me tab. */
    fun startMe(): Activity = startApp().also { it.click(R.id.tabMeRL) }

    /** The Me tab's page: the other tabs' pages share some of its ids. */
    val Activity.me: View
        get() = (this as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MeFragment>().single().requireView()

    fun Activity.tap(id: Int) = check(me.findViewById<View>(id).performClick()) { "nothing happened" }

    /** Taps a session-only entry of the Me tab while signed out: the app's own sign-in screen opens. */
    fun signInScreen(main: Activity, entry: Int = R.id.avatarLL): Activity =
        main.also { it.tap(entry) }.let(::opened).also { assertEquals(SignInActivity::class.java, it.javaClass) }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun dialog(): Dialog {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    fun Dialog.click(id: Int) = check(findViewById<View>(id).performClick())

    /** The device has the WeChat app. */
    fun installWeChat() =
        shadowOf(Core.instance.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })

    /** WeChat answers the sign-in request through the SDK's own channel; the app's entry screen receives it. */
    fun weChatAnswers(errCode: Int, code: String? = null): Activity {
        val extras = Bundle()
        SendAuth.Resp().also { it.errCode = errCode; it.code = code; it.state = "diandi_wx_login" }.toBundle(extras)
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token")
        check(MMessageActV2.send(Core.instance, MMessageActV2.Args().also {
            it.targetPkgName = Core.instance.packageName
            it.content = "weixin://sendresp"
            it.bundle = extras
        }))
        return start(shadowOf(Core.instance).nextStartedActivity)
    }
}
