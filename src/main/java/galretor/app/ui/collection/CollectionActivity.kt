/*
 * Shows a two-tab screen of collection lists. onCreate inflates the layout and calls setup, which
 * wires the back button and title, feeds the pager through the nested Adapter with the two
 * CollectionListFragment instances, and binds the tab strip to that pager. The cate titles and the
 * fragments list are paired by index, so both must keep the same order and length.
 */
package galretor.app.ui.collection

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import galretor.app.R
import galretor.app.ui.BaseActivity
import galretor.core.extensions.gone
import galretor.core.extensions.resColorStateList
import galretor.core.ui.BaseFragment
import kotlinx.android.synthetic.main.activity_collection.*
import org.jetbrains.anko.onClick

class CollectionActivity : BaseActivity() {

    companion object {
        fun newInstance(): CollectionActivity = CollectionActivity()
    }

    var page: Int = 0

    val cate: ArrayList<String> = arrayListOf("进行中","已结束")
    private val fragments = arrayListOf<CollectionListFragment>(
        CollectionListFragment.newInstance("onsale"),
        CollectionListFragment.newInstance("finished")
    )
    var data = ArrayList<Any>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection)
        setup()
    }

    private fun setup() {
        backIV.onClick {
            this.finish()
        }
        titleTV.text = "我的收藏"
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches RESUMED and
        // the other stays STARTED, so per-page refresh logic belongs in onResume.
        contentVP.adapter = Adapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments, cate)
        // A limit of 2 keeps both pages attached, so switching tabs never tears down and rebuilds
        // the other list.
        contentVP.offscreenPageLimit = fragments.size

        tabLL.findViewById<View>(R.id.divider).gone()
        cate.map { firstTabs.newTab().setText(it) }.forEach { firstTabs.addTab(it) }
        // Binding makes tab clicks and pager swipes move together.
        firstTabs.setupWithViewPager(contentVP)
        firstTabs.setTabTextColors(resColorStateList(R.color.accent_main))

        // The shared layout carries the secondary filter and ordering controls, which this screen
        // hides.
        secondContainer.gone()
        orderTV.gone()
        orderLL.gone()
    }

    /**
     * getCount follows fragments, so titles needs at least as many entries, or getPageTitle throws
     * IndexOutOfBoundsException.
     */
    class Adapter(fm: FragmentManager, behavior: Int, var fragments: List<BaseFragment>, val titles: List<String>) : FragmentPagerAdapter(fm, behavior) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
