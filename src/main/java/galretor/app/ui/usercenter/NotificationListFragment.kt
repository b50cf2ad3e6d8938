/*
 * Shows one status's notifications as a paged list with pull-to-refresh and load-more, both
 * feeding loadData. Each successful response is appended to the shared data list, which is pushed
 * to the adapter, and page counts the pages loaded so far. Tapping a card asks the server to mark
 * an unread item read, then routes to its link. afterReadAll only marks the loaded items read
 * locally.
 */
package galretor.app.ui.usercenter

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import galretor.app.R
import galretor.app.Router
import galretor.app.model.Notification
import galretor.app.net.Net
import galretor.core.extensions.bindArgument
import galretor.core.extensions.registerEmpty
import galretor.core.extensions.registerExtraSpace
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.with
import galretor.core.ui.BaseFragment
import galretor.core.wrapper.EmptyWrapper
import kotlinx.android.synthetic.main.fragment_notification_list.*
import net.idik.lib.slimadapter.SlimAdapter

class NotificationListFragment : BaseFragment() {

  /**
   * Read from the "status" argument that newInstance stores.
   */
  val status: String by bindArgument("status")
  /**
   * Accumulates every loaded page, or a single EmptyWrapper, and is handed whole to the adapter.
   */
  val data = arrayListOf<Any>()
  /**
   * Pages loaded so far; each request asks for page + 1.
   */
  var page = 0

  /**
   * Built and attached to contentRV on first access, which is loadData's first call from
   * onViewCreated, so the view already exists.
   */
  private val adapter: SlimAdapter by lazy {
    SlimAdapter
    .create()
    .registerExtraSpace()
    .registerEmpty()
    .register<Notification>(R.layout.item_notification) { data, injector ->
      injector
        .text(R.id.titleTV, data.title)
        .text(R.id.contentTV, data.content)
        .text(R.id.createdAtTV, data.createdAtText)
        .visibility(R.id.unreadIV, data.isRead.toVisibilityReverse(false))
        .clicked(R.id.cardV, View.OnClickListener {
          // Only an unread item triggers the server call; navigation happens either way.
          if (!data.isRead) {
            readNotification(data)
          }
          // A null link is passed as an empty string.
          Router.navigate(context!!, data.link ?: "")
        })
    }
    .attachTo(contentRV.also {
      // No item animator, so notifyDataSetChanged rebinds rows without change animations.
      it.itemAnimator = null
      it.layoutManager = LinearLayoutManager(it.context)
    })
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_notification_list, null, false)

  @SuppressLint("CheckResult")
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setup()
  }

  private fun setup() {
    refreshL.setOnRefreshListener { loadData(true) }
    refreshL.setOnLoadMoreListener{ loadData() }
    loadData(true)
  }

  fun afterReadAll() {
    // Non-Notification entries such as the EmptyWrapper placeholder are skipped.
    adapter.data.forEach {
      if (it is Notification) {
        it.isRead = true
      }
    }
    adapter.notifyDataSetChanged()
  }

  @SuppressLint("CheckResult")
  private fun loadData(refresh: Boolean = false) {
    // A refresh restarts at page 1: page becomes 0 and the request asks for 0 + 1.
    if (refresh) {
      page = 0
    }
    Net.getNotifications(status, page + 1)
       .with(stateL, refreshL, adapter.data.isNullOrEmpty()) { loadData(refresh) }
       .bindUntilEvent(this, FragmentEvent.DESTROY)
       .subscribeNext {
         // A null data or null hasMore compares unequal to false, so load-more stays enabled.
         refreshL.setNoMoreData(it.data?.hasMore == false)
         if (refresh) {
           this.data.clear()
         }
         data.addAll(it.data?.data ?: arrayListOf())
         // The placeholder is added only on a refresh; an empty load-more page adds nothing.
         if (refresh && data.isEmpty()) {
           data.add(EmptyWrapper())
         }
         adapter.updateData(this.data)
         // Advances only in the success callback, e.g. after pages 1 and 2 page is 2 and the next
         // load asks for 3.
         page += 1
       }
  }

  fun readNotification(data: Notification) {
    Net.readNotification(data.id)
       .bindUntilEvent(this, FragmentEvent.DESTROY)
       .subscribeNext {
         // The flag changes only after the server call succeeds.
         data.isRead = true
         adapter.notifyDataSetChanged()
       }
  }

  companion object {
    fun newInstance(status: String) : NotificationListFragment {
      val fragment = NotificationListFragment()
      val bundle = Bundle()
      bundle.putString("status", status)
      // Stored under the same key bindArgument reads.
      fragment.arguments = bundle
      return fragment
    }
  }
}
