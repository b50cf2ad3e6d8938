/*
 * Builds the settings screen: setup runs once from onCreate after setContentView, because the
 * synthetic view fields resolve against that layout. It wires the back button, the feedback and
 * about pages, and the version label. Logout asks for confirmation first, and only on a positive
 * answer clears AppShare.initInfo and the session, then finishes. The API environment switch flips
 * Prefs.isProdEnv, closes the session, and one second later relaunches SplashActivity in a new
 * task and ends the process, so the whole app restarts against the other environment.
 */
package galretor.app.ui.usercenter

import android.content.Intent
import android.os.Bundle
import galretor.app.AppShare
import galretor.app.R
import galretor.app.ui.BaseActivity
import galretor.app.ui.common.SplashActivity
import galretor.app.ui.dialog.ConfirmDialog
import galretor.core.Core
import galretor.core.extensions.isNotNull
import galretor.core.extensions.toVisibility
import galretor.core.store.Prefs
import galretor.core.store.Session
import galretor.core.store.session
import galretor.core.utils.AppUtils
import galretor.core.widget.SimpleHUD
import kotlinx.android.synthetic.main.activity_setting.*
import org.jetbrains.anko.sdk15.listeners.onClick
import org.jetbrains.anko.startActivity

class SettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setup()

    }

    private fun setup() {
        titleTV.text = "设置"
        backIV.onClick {
            finish()
        }
        reportTV.onClick {
            startActivity<FeedbackActivity> ()

        }
        aboutLL.onClick {
           startActivity<AboutActivity>()
        }
        versionTV.text = AppUtils.getVersionName()
        logoutTV.onClick {
            logout()
        }
        // false.toVisibility() hides the environment switch here, and envV copies that visibility
        // so both views show or hide together.
        envTV.visibility = false.toVisibility()
        envV.visibility = envTV.visibility
        envTV.text = "切换API(当前${if (Prefs.isProdEnv) "prod" else "sandbox"})"
        envTV.onClick {
            switchEnv()
        }
        // The logout entry appears only while a session object exists.
        logoutTV.visibility = session.isNotNull().toVisibility()
    }

    private fun switchEnv() {
        SimpleHUD.show(this)
        Prefs.isProdEnv = !Prefs.isProdEnv
        Session.close()
        // The restart runs 1000 ms later on the view's handler. Core.instance is a non-Activity
        // context, so FLAG_ACTIVITY_NEW_TASK is required to start the activity from it;
        // System.exit then ends the current process.
        envTV.postDelayed({
            val intent = Intent(Core.instance, SplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            Core.instance.startActivity(intent)
            System.exit(0)
        }, 1000)
    }

    private fun logout() {
        ConfirmDialog().show(supportFragmentManager, "确认退出登录吗？") {
            if (it) {
                AppShare.initInfo = null
                Session.close()
                finish()
            }
        }

    }
}
