/*
 * Configures and drives the Qiyu Unicorn customer-service SDK. config builds the notification and
 * event options and is meant to run before setup initialises the SDK. setUserInfo sends the
 * logged-in session user to the SDK, or passes null when there is none. Each launch overload opens
 * the service screen, and the product and order overloads also send a product card describing what
 * the user is asking about.
 */
package galretor.app.helper

import android.content.Context
import android.util.Log
import com.qiyukf.nimlib.sdk.RequestCallback
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig
import com.qiyukf.nimlib.sdk.msg.constant.NotificationExtraTypeEnum
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.ProductDetail
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFOptions
import com.qiyukf.unicorn.api.YSFUserInfo
import com.qiyukf.unicorn.api.event.EventProcessFactory
import com.qiyukf.unicorn.api.event.SDKEvents
import com.qiyukf.unicorn.api.event.UnicornEventBase
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry
import com.qiyukf.unicorn.api.msg.MessageService
import galretor.app.R
import galretor.app.model.Order
import galretor.app.model.Product
import galretor.app.widget.GlideImageLoader
import galretor.core.Core
import galretor.core.store.Session

object UnicornHelper {

    fun config(context: Context) {
        val options = YSFOptions.DEFAULT
        val config = StatusBarNotificationConfig()
        config.notificationSmallIconId = R.drawable._notification_status
        config.notificationExtraType = NotificationExtraTypeEnum.MESSAGE
        options.statusBarNotificationConfig = config
        // 权限请求事件（事件码 5）直接放行
        val sdkEvents = SDKEvents()
        // Returns a handler only for event code 5, and that handler reports success with the entry
        // unchanged; every other code gets null, so the factory supplies no handler for it.
        sdkEvents.eventProcessFactory = EventProcessFactory { eventCode ->
            if (eventCode == 5) {
                return@EventProcessFactory UnicornEventBase<RequestPermissionEventEntry> { entry, _, callback ->
                    callback.onProcessEventSuccess(entry)
                }
            }
            null
        }
        options.sdkEvents = sdkEvents

        Unicorn.config(context, "YOUR_QIYU_APP_KEY", options, GlideImageLoader(context))
    }

    fun setup() {
        Unicorn.initSdk()
    }

    fun setUserInfo() {
        val user = Session.current?.user
        if (user != null) {
            val ysfUserInfo = YSFUserInfo()
            ysfUserInfo.userId = user.id
            ysfUserInfo.authToken = user.localToken
            // Extra profile fields go as a JSON array of key/value objects built with Core.gson;
            // only the account entry carries an index, 0, and its value repeats the user id.
            ysfUserInfo.data = Core.gson.toJson(arrayListOf(
                mapOf("key" to "real_name", "value" to user.name),
                mapOf("key" to "mobile_phone", "value" to user.mobile),
                mapOf("key" to "avatar", "value" to user.avatar),
                mapOf("index" to 0, "key" to "account", "value" to user.id)
            ))
            // Success and failure are only logged, so the caller never learns whether the profile
            // was accepted.
            Unicorn.setUserInfo(ysfUserInfo, object : RequestCallback<Void> {
                override fun onSuccess(param: Void?) {
                    Log.d("UnicornHelper", "setUserInfo:success")
                }

                override fun onFailed(code: Int) {
                    Log.d("UnicornHelper", "setUserInfo:fail:$code")
                }

                override fun onException(exception: Throwable?) {
                    exception?.printStackTrace()
                }
            })
        } else {
            // Reached when there is no session or the session has no user.
            Unicorn.setUserInfo(null)
        }
    }

    fun launch(context: Context) {
        Unicorn.openServiceActivity(context, "客服", ConsultSource("客服", "", ""))
    }

    /**
     * The consult source is titled with the product and carries its share URL; the card's
     * description joins the number and the id, so number A1 and id 42 give "A1 组队 42".
     */
    fun launch(context: Context, product: Product) {
        Unicorn.openServiceActivity(context, "客服",
            ConsultSource("商品" + product.title, product.localShareUrl, ""))

        val detail: ProductDetail = ProductDetail.Builder()
            .setTitle(product.title)                         //商品标题
            .setDesc(product.number + " 组队 " + product.id)                       // 商品描述
            .setNote(product.price)                      // 商品备注
            .setPicture(product.coverImage?.thumbS)
            .build()
        MessageService.sendProductMessage(detail)
    }

    fun launch(context: Context, order: Order) {
        Unicorn.openServiceActivity(context, "客服",
            ConsultSource("订单：${order.tradeNo}", order.tradeNo, ""))
        // When the order has no product, the concatenated description reads "组队ID：null - null",
        // because joining a null to a string prints the text null.
        val detail: ProductDetail = ProductDetail.Builder()
            .setTitle(order.tradeNo)
            .setDesc("组队ID：" + order.product?.number + " - " + order.product?.title)
            .setNote("数量：${order.quantity} 金额：${order.totalAmount}")
            .setPicture(order.product?.coverImage?.thumbS)
            .build()
        MessageService.sendProductMessage(detail)
    }

}
