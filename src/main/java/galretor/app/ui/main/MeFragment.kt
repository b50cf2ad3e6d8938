/*
 * Drives the "me" tab. It shows the signed-in user's profile or a signed-out layout, shows a card
 * for the most recent order, and opens the matching activity for each button. On every resume it
 * first redraws from the cached session. If a session exists, it then fetches the profile and the
 * last order. The profile reply is merged into the session and redrawn, and the order card is
 * redrawn when the order request completes or fails. lastOrder is the state shared by the order
 * request, the card renderer and the card's click handler.
 */
package galretor.app.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.makeramen.roundedimageview.RoundedImageView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.app.R
import galretor.app.config.Config
import galretor.app.extension.onClickWithSession
import galretor.app.extension.onSingleClick
import galretor.app.helper.UnicornHelper
import galretor.app.model.Order
import galretor.app.net.Net
import galretor.app.ui.collection.CollectionActivity
import galretor.app.ui.common.WebActivity
import galretor.app.ui.order.OrderActivity
import galretor.app.ui.order.OrderDetailActivity
import galretor.app.ui.usercenter.AddressActivity
import galretor.app.ui.usercenter.EditProfileActivity
import galretor.app.ui.usercenter.GroupInfoActivity
import galretor.app.ui.usercenter.NotificationActivity
import galretor.app.ui.usercenter.QAActivity
import galretor.app.ui.usercenter.SettingActivity
import galretor.core.extensions.asDp
import galretor.core.extensions.blanks
import galretor.core.extensions.gone
import galretor.core.extensions.invisible
import galretor.core.extensions.isNotNull
import galretor.core.extensions.isVisible
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.to2DecimalsString
import galretor.core.extensions.toVisibility
import galretor.core.extensions.visible
import galretor.core.store.Session
import galretor.core.store.session
import galretor.core.ui.BaseFragment

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class MeFragment : BaseFragment() {

    /**
     * Set by load from the last-order reply, including to null when the reply has no data. While
     * it or its product is null, the order card is hidden and tapping the card does nothing.
     */
    var lastOrder: Order? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup() {
        // On a freshly created view lastOrder is still null, so this hides the card until load
        // fills it.
        inflateOrder()
        view!!.findViewById<ImageView>(R.id.messageIV).onClickWithSession {
            context?.also { it.startActivity<NotificationActivity>() }
        }
        view!!.findViewById<ImageView>(R.id.settingIV).onClick {
            context?.also { it.startActivity<SettingActivity>() }
        }
        view!!.findViewById<RelativeLayout>(R.id.avatarLL).onClickWithSession {
            context?.also { it.startActivity<EditProfileActivity>() }
        }
        view!!.findViewById<TextView>(R.id.addressTV).onClickWithSession {
            context?.also { it.startActivity<AddressActivity>("order" to false) }
        }
        view!!.findViewById<TextView>(R.id.collectTV).onClickWithSession {
            context?.also { it.startActivity<CollectionActivity>() }
        }
        view!!.findViewById<TextView>(R.id.allOrderTV).onClickWithSession {
            context?.also { it.startActivity<OrderActivity>() }
        }
        // The three order tiles, allOrderTV and orderTV all open the same OrderActivity with no
        // extras.
        view!!.findViewById<FrameLayout>(R.id.order1FL).onClickWithSession {
            context?.also { it.startActivity<OrderActivity>() }
        }
        view!!.findViewById<FrameLayout>(R.id.order2FL).onClickWithSession {
            context?.also { it.startActivity<OrderActivity>() }
        }
        view!!.findViewById<FrameLayout>(R.id.order3FL).onClickWithSession {
            context?.also { it.startActivity<OrderActivity>() }
        }
        view!!.findViewById<TextView>(R.id.qaTV).onSingleClick {
            context?.also { it.startActivity<QAActivity>() }
        }
        view!!.findViewById<TextView>(R.id.groupTV).onSingleClick {
            context?.also { it.startActivity<GroupInfoActivity>() }
        }
        view!!.findViewById<TextView>(R.id.protocolTV).onSingleClick {
            context?.also {
                it.startActivity<WebActivity>("url" to Config.info.protocolUrl, "title" to "用户协议")
            }
        }
        view!!.findViewById<TextView>(R.id.orderTV).onClickWithSession {
            context?.also { it.startActivity<OrderActivity>() }
        }
        view!!.findViewById<LinearLayout>(R.id.itemMeProduct).onSingleClick {
            // lastOrder is read at tap time, so the detail screen opens for whatever order the
            // latest load stored.
            lastOrder?.also { order ->
                context?.also {
                    it.startActivity<OrderDetailActivity>("id" to order.id)
                }
            }
        }
        view!!.findViewById<TextView>(R.id.serviceTV).onClick {
            UnicornHelper.launch(context!!)
        }
    }

    override fun onResume() {
        super.onResume()
        // The cached session is drawn at once. The network refresh runs only with a session, so a
        // signed-out user keeps the signed-out layout.
        inflate()
        if (Session.current != null) {
            load()
        }
    }

    private fun load() {
        Net.getProfile()
            .bindToLifecycle(this)
            .subscribeNext {
                it.data?.also { user ->
                    val cur = Session.current ?: return@subscribeNext
                    // The fetched profile takes the current session's localToken before replacing
                    // the session user, so the token survives the refresh.
                    user.localToken = cur.user.localToken
                    Session.open(user)
                    inflate()
                }
            }
        Net.getOrder("last")
            .bindToLifecycle(this)
            .doOnTerminate { inflateOrder() }
            .subscribeNext {
                lastOrder = it.data
            }
    }

    private fun inflate() {
        // The signed-in branch and the signed-out block below are both keyed on context?.session,
        // not on Session.current as onResume is.
        context?.session?.also {
            requireView().findViewById<TextView>(R.id.loginTV).gone()
            with(it.user) {
                requireView().findViewById<ImageView>(R.id.avatarIV).also { img ->
                    Glide.with(this@MeFragment)
                        .load(avatar)
                        .transform(CircleCrop())
                        .placeholder(R.drawable.avatar)
                        .into(img)
                }
                requireView().findViewById<TextView>(R.id.nameTV).text = name
                requireView().findViewById<TextView>(R.id.idTV).text = "玩家号：$id"
                // The badge text is capped, so 150 unread shows "99+" and 7 shows "7". The next
                // statement makes the badge visible only for a positive count.
                requireView().findViewById<TextView>(R.id.messageUnreadTV).text =
                    if (unreadCount > 99) "99+" else unreadCount.toString()
                requireView().findViewById<TextView>(R.id.messageUnreadTV).visibility =
                    (unreadCount > 0).toVisibility(false)
            }
        }
        // This clears the profile fields and hides the order card but leaves lastOrder as it was.
        if (context?.session == null) {
            requireView().findViewById<TextView>(R.id.loginTV).visible()
            requireView().findViewById<ImageView>(R.id.avatarIV).imageResource = R.drawable.avatar
            requireView().findViewById<TextView>(R.id.nameTV).text = null
            requireView().findViewById<TextView>(R.id.idTV).text = null
            requireView().findViewById<LinearLayout>(R.id.itemMeProduct).gone()
            requireView().findViewById<TextView>(R.id.messageUnreadTV).invisible()
        }
    }

    private fun inflateOrder() {
        // The card is visible only when lastOrder has a product, and the branch below runs only
        // while it is visible.
        requireView().findViewById<LinearLayout>(R.id.itemMeProduct).visibility =
            lastOrder?.product.isNotNull().toVisibility()
        requireView().findViewById<LinearLayout>(R.id.itemMeProduct).apply {
            if (isVisible) {
                (layoutParams as LinearLayout.LayoutParams).topMargin = (-15).asDp()
                layoutParams = layoutParams
                // These non-null assertions hold because visibility was just set from
                // lastOrder?.product being non-null.
                lastOrder!!.product!!.also {
                    val needTypeTV = !it.productTypeText.isNullOrBlank()
                    var name = it.productTitle
                    if (needTypeTV) {
                        // leave room for the type label shown over the start of the title
                        name = blanks(39.asDp(), 14) + name
                    }
                    Glide.with(this@MeFragment)
                        .load(it.coverImage?.thumbM)
                        .into(findViewById<RoundedImageView>(R.id.coverIV))
                    findViewById<TextView>(R.id.typeTV).text = it.productTypeText
                    findViewById<TextView>(R.id.typeTV).visibility = needTypeTV.toVisibility()
                    findViewById<TextView>(R.id.nameTV).text = name
                    // The price goes through toFloatOrNull and then to2DecimalsString. An absent
                    // or unparsable price makes the chain null, and the template then renders the
                    // text "null" after the currency sign.
                    findViewById<TextView>(R.id.priceTV).text =
                        "¥${lastOrder?.product?.price?.toFloatOrNull()?.to2DecimalsString()}"
                    findViewById<TextView>(R.id.countTV).text = it.stockText
                }
            }
        }
    }

    companion object {
        /**
         * A new instance starts with lastOrder null and takes no arguments.
         */
        fun newInstance(): BaseFragment {
            return MeFragment()
        }
    }
}
