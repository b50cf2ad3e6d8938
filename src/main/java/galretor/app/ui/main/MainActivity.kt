/*
 * Hosts the app's four-tab main screen: a view pager of home, bid, market and me fragments, driven
 * by tab bar clicks and bus events. Every tab change goes through selectTabAt, which records
 * currentTab, redraws the tab bar through updateTabs and moves the pager, posting a reselect event
 * when the same tab is chosen again. Bus subscriptions made in setup react to session loss, auth
 * requests, tab requests and home scroll state. onResume rebinds push, checks for a pending order
 * notification and fetches init info while it is unset. AppShare's review flag hides the bid tab
 * and blocks selecting it.
 */
package galretor.app.ui.main

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer

import com.gyf.immersionbar.ImmersionBar
import com.tamsiree.rxkit.RxNetTool
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import galretor.app.AppShare
import galretor.app.R
import galretor.app.Router
import galretor.app.bus.HomeFragmentScrollEvent
import galretor.app.bus.MainTabEvent
import galretor.app.bus.MainTabReselectEvent
import galretor.app.bus.StartAuthEvent
import galretor.app.helper.AuthHelper
import galretor.app.helper.UnicornHelper
import galretor.app.helper.UpdateHelper
import galretor.app.net.Net
import galretor.app.push.PushHelper
import galretor.app.ui.BaseActivity
import galretor.app.ui.dialog.WinDialog
import galretor.app.ui.order.OrderDetailActivity
import galretor.core.Core
import galretor.core.bus.NetworkChangeEvent
import galretor.core.bus.RxBus
import galretor.core.bus.SessionChangeEvent
import galretor.core.extensions.isNull
import galretor.core.extensions.onRXEvent
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.core.store.getSession
import galretor.core.ui.BaseFragment

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class MainActivity : BaseActivity() {

    private var currentTab = 0
    /**
     * Mirrors the triggered flag of the latest HomeFragmentScrollEvent.
     */
    var homeTriggered: Boolean = false

    /**
     * The list order must match the tab view order in setupTab and updateTabs, because one index
     * serves as both pager position and tab.
     */
    private val fragments: List<BaseFragment> by lazy {
        listOf(
            HomeFragment.newInstance(),
            BidFragment.newInstance(),
            MarketFragment.newInstance(),
            MeFragment.newInstance()
        )
    }

    /** Opens a clicked notification's path; removed at destroy, so only live screens open it. */
    private val notificationObserver = Observer<String> { path ->
        Router.navigate(this, path!!)
    }

    /**
     * This is the only path that changes currentTab, so the tab bar is redrawn on every change.
     */
    private fun setCurrentTab(value: Int) {
        currentTab = value
        updateTabs()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // setup must run after setContentView because it touches the layout's synthetic views.
        setup()
        checkUpdate()
        UnicornHelper.setup()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Deliberately skips the default state saving.
    }

    private fun setup() {
        ImmersionBar.with(this).transparentStatusBar().init()

        setupReviewConfig()

        contentVP.adapter = Adapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments)
        // A page limit equal to the fragment count keeps all four pages retained when they are off
        // screen.
        contentVP.offscreenPageLimit = fragments.size
        setupTab()


        // When the session becomes null, the screen jumps back to the home tab.
        onRXEvent<SessionChangeEvent> {
            if (getSession() == null) {
                selectTabAt(0)
            }
        }
        onRXEvent<StartAuthEvent> {
            if (getSession() == null) {
                AuthHelper.auth(this)
            }
        }
        onRXEvent<MainTabEvent> {
            // fromTab false marks this switch as coming from the bus rather than a tab click in
            // any reselect event.
            selectTabAt(it.index, false)
        }
        onRXEvent<HomeFragmentScrollEvent> {
            homeTriggered = it.triggered
        }

        // observeForever ignores the lifecycle, so onDestroy must remove the observer.
        AppShare.clickedNotification.observeForever(notificationObserver)
    }

    override fun onDestroy() {
        AppShare.clickedNotification.removeObserver(notificationObserver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        PushHelper.bindAccount()
        checkNotification()
        fetchInitInfo()
        UnicornHelper.setUserInfo()
        // Broadcasts the current connectivity on each resume so subscribers refresh their state.
        RxBus.defaultBus.post(NetworkChangeEvent(RxNetTool.isConnected(this)))
    }

    override fun onBackPressed() {
        // Back sends the task to the background instead of finishing the main screen.
        moveTaskToBack(false)
    }

    private fun selectTabAt(index: Int, fromTab: Boolean = true) {
        // Index 1 is the bid tab; while reviewing, the method returns before any state changes.
        if (index == 1 && AppShare.isReviewing) return
        if (currentTab == index) {
            // Choosing the current tab again posts a reselect event, e.g. tapping home while on
            // home posts MainTabReselectEvent(0, true). The tab is still set again below.
            RxBus.defaultBus.post(MainTabReselectEvent(index, fromTab))
        }
        setCurrentTab(index)
        // false switches pages without the smooth scroll animation.
        contentVP.setCurrentItem(index, false)
        // Each tab selection also checks for a pending order notification.
        checkNotification()
    }

    private fun setupTab() {
        listOf(
            tabHomeRL,
            tabBidRL,
            tabMarketRL,
            tabMeRL
        ).forEachIndexed { index, view ->
            view.onClick {
                selectTabAt(index)
            }

        }
        updateTabs()
    }

    private fun updateTabs() {
        // On the home tab, tabHomeTV and tabHomeAV take the opposite visibility mapping from
        // tabHomeSingleAV.
        tabHomeTV.visibility = (currentTab == 0).toVisibilityReverse()
        tabHomeAV.visibility = (currentTab == 0).toVisibilityReverse()
        tabHomeSingleAV.visibility=(currentTab==0).toVisibility()

        // Indexed in parallel with the tab views below, so index 2 pairs tabTeamupAV with
        // tabMarketRL.
        val singleAVs = arrayListOf(tabHomeSingleAV,tabBidAV,tabTeamupAV,tabMeAV)
        listOf(
            tabHomeRL,
            tabBidRL,
            tabMarketRL,
            tabMeRL
        ).forEachIndexed { index, view ->
            view.isSelected = index == currentTab
            // The selected tab's animation jumps to full progress; the others are cancelled and
            // reset to zero.
            if (index == currentTab) {
                singleAVs[index].progress = 1f
            } else {
                singleAVs[index].cancelAnimation()
                singleAVs[index].progress=0f
            }
        }

    }

    private fun checkUpdate() {
        UpdateHelper.checkUpdate(this, mainLL)
    }

    /**
     * Serves the fixed fragment list by position; the pager creates each page from getItem.
     */
    class Adapter(fm: FragmentManager,
                  behavior: Int, var fragments: List<BaseFragment>) : FragmentPagerAdapter(fm, behavior) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    private fun checkNotification() {
        // Bound to the activity lifecycle so the result is dropped once the activity goes away.
        Net.getLastNotification()
                .bindToLifecycle(this)
                .subscribeNext {
                    val orderId = it.data?.orderId
                    if (!orderId.isNullOrBlank()) {
                        // Marks the notification read and ignores the result, then shows a
                        // WinDialog whose action opens the order detail for that id.
                        Net.readLastNotification(orderId).subscribeNext {}

                        WinDialog().show(supportFragmentManager) {
                            startActivity<OrderDetailActivity>("id" to orderId)
                        }
                    }
                }
    }

    private fun setupReviewConfig() {
        // Called again after init info arrives, since isReviewing may change then.
        tabBidRL.visibility = AppShare.isReviewing.toVisibilityReverse()
    }

    private fun fetchInitInfo() {
        // Fetches only while AppShare.initInfo is unset, so later resumes skip the request.
        if (isNull(AppShare.initInfo)) {
            Net.getInit()
                    .bindUntilEvent(this, ActivityEvent.DESTROY)
                    .subscribeNext {
                        try {
                            // Converts the response data to a JSONObject through a gson round
                            // trip. Any failure is printed and leaves initInfo unset, so the next
                            // resume tries again.
                            AppShare.initInfo = JSONObject(Core.gson.toJson(it.data))
                            setupReviewConfig()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
        }
    }
}
