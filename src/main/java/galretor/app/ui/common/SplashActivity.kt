package galretor.app.ui.common

import android.os.Bundle

import galretor.app.ui.BaseActivity
import galretor.app.ui.dialog.ProtocolDialog
import galretor.app.ui.main.MainActivity
import galretor.core.store.Prefs

import org.jetbrains.anko.startActivity

/**
 * The launcher: on the first launch it asks for consent to the user agreement and privacy policy
 * (agree: kept, go on; cancel: leave), then opens the main screen.
 */
class SplashActivity : BaseActivity() {

    companion object {
        /**
         * Set when the user declines to sign in.
         */
        @JvmField
        var skip = false

        fun setSkip(value: Boolean) {
            skip = value
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Prefs.protocolAgreed) {
            goOn()
            return
        }
        ProtocolDialog().show(supportFragmentManager) { index ->
            if (index == 1) {
                Prefs.protocolAgreed = true
                goOn()
            } else {
                finish()
            }
        }
    }

    private fun goOn() {
        startActivity<MainActivity>()
        finish()
    }
}
