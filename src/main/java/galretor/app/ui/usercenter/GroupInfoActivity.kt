/*
 * Shows a join-community screen with a back button and a copy button that puts a fixed contact
 * string on the clipboard.
 */
package galretor.app.ui.usercenter

import android.os.Bundle

import galretor.app.R
import galretor.app.ui.BaseActivity
import galretor.core.extensions.visible
import galretor.core.utils.ClipBoardUtils
import galretor.core.widget.SimpleToast

import kotlinx.android.synthetic.main.activity_group_info.*

import org.jetbrains.anko.onClick

class GroupInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_info)
        setup()
    }

    private fun setup() {
        titleTV.text = "加入社群"
        backIV.visible()
        backIV.onClick {
            finish()
        }

        copyTV.onClick {
            // The string is fixed here, so changing the contact means editing this literal. The
            // toast confirms the copy.
            ClipBoardUtils.putTextIntoClip(this, "group_contact001")
            SimpleToast.show("复制成功", true)
        }
    }
}
