/*
 * Shows the no-network screen: it inflates its layout, then closes on the back icon and sets a
 * fixed title.
 */
package galretor.app.ui.common

import android.os.Bundle
import galretor.app.R
import galretor.app.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_network_manual.*
import org.jetbrains.anko.onClick

/**
 *  无网络连接界面
 *
 */
class NetworkManualActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_manual)
        // setup() reads views from this layout, so it must follow setContentView.
        setup()
    }


    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = "无网络连接"
    }
}
