/*
 * Hosts two notification lists, one for orders and one for system messages, in a tabbed pager.
 * Tapping the title marks every notification read on the server and then tells each list fragment
 * to refresh. The tab titles in cate and the pages in fragments are matched by index, so both
 * lists must keep the same order and length.
 */
package galretor.app.ui.usercenter

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.net.Net
import galretor.app.ui.BaseActivity
import galretor.core.extensions.asDp
import galretor.core.extensions.gone
import galretor.core.extensions.resColorStateList
import galretor.core.extensions.resDrawable
import galretor.core.extensions.subscribeNext
import galretor.core.ui.BaseFragment
import galretor.core.widget.SimpleToast

import kotlinx.android.synthetic.main.activity_notification.*

import org.jetbrains.anko.onClick

class NotificationActivity : BaseActivity() {

    companion object {
        fun newInstance() = NotificationActivity()
    }

    var page = 0
    /**
     * Index 0 labels the "order" page and index 1 labels the "system" page. The Adapter reads
     * these as page titles.
     */
    val cate = arrayListOf("交易通知", "系统消息")
    private val fragments = arrayListOf(NotificationListFragment.newInstance("order"),
            NotificationListFragment.newInstance("system"))
    var data = arrayListOf<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        setup()
    }

    private fun setup() {
        backIV.onClick {
            finish()
        }
        titleTV.text = "消息"
        titleTV.setCompoundDrawablesWithIntrinsicBounds(null, null
                , resDrawable(R.drawable.notification_clear), null)
        titleTV.compoundDrawablePadding = asDp(8)
        titleTV.onClick {
            readAll()
        }

        // With this behaviour flag, only the page on screen reaches the resumed state. The other
        // page stays started but is not resumed.
        contentVP.adapter = Adapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments, cate)
        // The limit equals the page count, 2, so neither page is destroyed when the user swipes
        // between them.
        contentVP.offscreenPageLimit = fragments.size

        tabLL.findViewById<View>(R.id.divider).gone()
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so the visible
        // labels come from cate by way of getPageTitle.
        cate.map { name -> firstTabs.newTab().setText(name) }.forEach { tab ->  firstTabs.addTab(tab) }
        firstTabs.setupWithViewPager(contentVP)
        firstTabs.setTabTextColors(resColorStateList(R.color.accent_main))

        secondContainer.gone()

        orderTV.gone()
        orderLL.gone()

    }

    private fun readAll() {
        Net.readAllNotification()
                .bindToLifecycle(this)
                .subscribeNext {
                    // Refreshes both lists, not just the visible one, since the request marks
                    // every category read; runs only after the call succeeds. They are taken from
                    // the fragment manager: after a recreation the pager shows the restored
                    // fragments, not those of the fragments list.
                    supportFragmentManager.fragments.filterIsInstance<NotificationListFragment>().forEach {
                        it.afterReadAll()
                    }
                    SimpleToast.show("已清除", true)
                }

    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for that
     * position yet. After a recreation, the restored fragments are used instead of these
     * instances.
     */
    class Adapter(fm: FragmentManager, behavior: Int
                  , var fragments: List<BaseFragment>, val titles: List<String>) : FragmentPagerAdapter(fm, behavior) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * Indexes titles by page position, so titles needs at least as many entries as fragments,
         * or this throws.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

    }
}
