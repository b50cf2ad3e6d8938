package galretor.app.model

import com.google.gson.annotations.SerializedName
import com.tencent.mm.opensdk.modelpay.PayReq

/**
 * The payment parameters of a WeChat order, as the pay request that WeChat takes.
 */
data class WeChatPayData(
    val appid: String?,
    val partnerid: String?,
    val prepayid: String?,
    @SerializedName("package") val packageValue: String?,
    val noncestr: String?,
    val timestamp: String?,
    val sign: String?
) {
    val payReq: PayReq
        get() = PayReq().also {
            it.appId = appid
            it.partnerId = partnerid
            it.prepayId = prepayid
            it.packageValue = packageValue
            it.nonceStr = noncestr
            it.timeStamp = timestamp
            it.sign = sign
        }
}
