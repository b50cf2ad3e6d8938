/*
 * Shows an about screen with a title and back button, three rows that open `WebActivity` on
 * `Config.info.protocolUrl` under different titles, and one row that opens this app's listing in
 * an installed app store.
 */
package galretor.app.ui.usercenter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import galretor.app.R
import galretor.app.config.Config
import galretor.app.ui.BaseActivity
import galretor.app.ui.common.WebActivity
import galretor.core.widget.SimpleToast
import kotlinx.android.synthetic.main.activity_about.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        setup()
    }

    private fun setup() {

        titleTV.text = "关于 GalreTor APP"

        backIV.onClick {
            finish()
        }

        action0TV.onClick {
            startActivity<WebActivity>("url" to Config.info.protocolUrl, "title" to "特别声明")
        }

        action1TV.onClick {
            startActivity<WebActivity>("url" to Config.info.protocolUrl, "title" to "使用帮助")
        }

        action2TV.onClick {
            try {
                val uri = Uri.parse("market://details?id=$packageName")
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    // `FLAG_ACTIVITY_NEW_TASK` launches the store in its own task rather than
                    // stacking it onto this screen's task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                SimpleToast.show("您的手机没有安装Android应用市场")
            }
        }

        action3TV.onClick {
            startActivity<WebActivity>("url" to Config.info.protocolUrl, "title" to "隐私政策")
        }
    }
}
