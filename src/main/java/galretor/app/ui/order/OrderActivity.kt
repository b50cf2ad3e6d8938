/*
 * Shows the user's orders as a pager of five list pages, each filtered by an order status and
 * labelled by a tab. The tab list and the fragments are built in init, before onCreate. Each
 * fragment is created from its tab's status in the same order as tabs, so Adapter serves the page
 * and its title from the same index. setup attaches the adapter and binds secondTabs to the pager.
 * It then hides the first tab row, its divider and the order controls.
 */
package galretor.app.ui.order

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.material.tabs.TabLayout

import galretor.app.R
import galretor.app.model.Filter
import galretor.app.model.Tab
import galretor.app.model.TabSections
import galretor.app.ui.BaseActivity
import galretor.core.extensions.gone
import galretor.core.ui.BaseFragment

import kotlinx.android.synthetic.main.activity_order.*

import org.jetbrains.anko.onClick

class OrderActivity : BaseActivity() {
    companion object {
        fun newInstance(): OrderActivity {
            return OrderActivity()
        }
    }

    var page = 0
    /**
     * Labels for firstTabs only, a row that setup fills but then hides.
     */
    val cate: ArrayList<String>
    val tabs: List<TabSections>
    private val fragments: List<BaseFragment>
    var data: java.util.ArrayList<Any> = arrayListOf()

    init {
        cate = arrayListOf("进行中", "已结束")
        tabs = arrayListOf(
            Tab("全部", Filter(null, "all")),
            Tab("待支付", Filter(null, "unpaid")),
            Tab("待发货", Filter(null, "wait_delivery")),
            Tab("待收货", Filter(null, "shipping")),
            Tab("已完成", Filter(null, "finished"))
        ).map { TabSections(it, null) }
        fragments = tabs.map {
            // Falls back to an empty status when a tab has no filter, though every tab built above
            // supplies one.
            val status = it.tab?.filters?.status ?: ""
            OrderListFragment.newInstance(status)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        setup()
    }

    private fun setup() {
        backIV.onClick { finish() }
        titleTV.text = "我的订单"
        // With this behavior, only the visible page is resumed, and the other pages stay at most
        // started.
        contentVP.adapter = Adapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments, tabs)
        // Equal to the page count (5), so every list fragment stays alive while switching tabs
        // instead of being torn down and rebuilt.
        contentVP.offscreenPageLimit = fragments.size
        tabLL.findViewById<View>(R.id.divider).gone()
        for (v in cate.map { firstTabs.newTab().setText(it) }) {
            firstTabs.addTab(v)
        }
        firstTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

        })
        firstTabs.gone()
        // The tab labels come from Adapter.getPageTitle, one per fragment.
        secondTabs.setupWithViewPager(contentVP)
        orderTV.gone()
        orderLL.gone()
    }


    /**
     * Pages and titles are looked up by the same position, so fragments and tabs must stay the
     * same length and order.
     */
    class Adapter(fm: FragmentManager, behavior: Int, var fragments: List<BaseFragment>, val tabs: List<TabSections>) : FragmentPagerAdapter(fm, behavior) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount() = fragments.size

        /**
         * Gives a null title when the section has no tab.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            val s = tabs[position]
            return s.tab?.name
        }
    }
}
