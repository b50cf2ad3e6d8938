/*
 * Starts WeChat or Alipay payments and reports each outcome to a caller callback as a fixed status
 * label plus the raw result text. WeChat results arrive later as an RxBus event, through a
 * subscription bound to the activity's DESTROY event. Alipay's blocking pay call runs on an io
 * thread, and its result string is parsed for resultStatus on the main thread.
 */
package galretor.app.helper

import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.trello.rxlifecycle3.android.ActivityEvent
import galretor.app.bus.WechatPayResultEvent
import galretor.app.config.Config
import galretor.app.ui.BaseActivity
import galretor.core.Core
import galretor.core.bus.RxBus
import galretor.core.extensions.subscribeNext
import galretor.core.extensions.withLoading
import galretor.core.widget.SimpleHUD
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object PayHelper {

    /**
     * Labels passed as the first onNext argument; StatusVerify is produced only by the Alipay
     * path.
     */
    const val StatusSuccess = "支付成功"
    const val StatusVerify = "支付确认中"
    const val StatusCancel = "支付取消"
    const val StatusFailure = "支付失败"
    const val StatusError = "发生错误"

    /**
     * Subscribes to WechatPayResultEvent before sending the request so a result is not missed; the
     * HUD shown here is dismissed only when such an event arrives.
     */
    fun payThroughWechat(activity: BaseActivity, payReq: PayReq, onNext: (String, String) -> Unit) {
        RxBus.defaultBus
            .toAutoLifecycleObservable(activity, WechatPayResultEvent::class.java, ActivityEvent.DESTROY)
            .subscribeNext {
                SimpleHUD.dismiss()
                onNext(
                    when (it.result?.errCode) {
                        0 -> StatusSuccess
                        -2 -> StatusCancel
                        -1 -> StatusError
                        else -> StatusFailure
                    },
                    Core.gson.toJson(it.result)
                )
            }
        SimpleHUD.show(activity)
        val instance = WXAPIFactory.createWXAPI(activity, Config.info.wechatId)
        instance.registerApp(Config.info.wechatId)
        instance.sendReq(payReq)
    }

    /**
     * data is the order string handed to PayTask.pay, and the second pay argument is false.
     */
    fun payThroughAlipay(activity: BaseActivity, data: String, onNext: (String, String) -> Unit) {
        Observable
            .create<String> {
                val alipay = PayTask(activity)
                it.onNext(alipay.pay(data, false))
                it.onComplete()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .withLoading(activity)
            .subscribeNext { str ->
                var status = ""
                // A null result gives an empty list, which leaves status empty and reports
                // StatusError.
                for (s in str?.split(";").orEmpty()) {
                    if (s.startsWith("resultStatus")) {
                        // A segment resultStatus={9000} leaves 9000, which maps to StatusSuccess;
                        // if several segments match, the last one wins.
                        status = s.removePrefix("resultStatus={").removeSuffix("}")
                    }
                }
                onNext(
                    when (status) {
                        "9000" -> StatusSuccess
                        "8000" -> StatusVerify
                        "6001" -> StatusCancel
                        else -> StatusError
                    },
                    str
                )
            }
    }

}
