/*
 * Wraps the WeChat open SDK for login and mini-program sharing. The SDK handle is created and
 * registered with the app id on first use, so the first call through it triggers that
 * registration. Login stores the caller's callback in a public field and then sends the auth
 * request; nothing in this object ever calls that callback. Sharing first loads the product's
 * small cover image as a bitmap and builds and sends the message only once that image is ready.
 */
package galretor.app.helper

import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import galretor.app.config.Config
import galretor.app.model.Product
import galretor.core.Core

// 微信登录等第三方工具引用处理
object ThirdHelper {

    val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(Core.instance, Config.info.wechatId, false).also {
            it.registerApp(Config.info.wechatId)
        }
    }

    /**
     * Holds only the latest callback, so a second login started before a reply arrives replaces
     * the first one.
     */
    var wxLoginCallback: ((String) -> Unit)? = null

    fun loginByWX(callback: (String) -> Unit) {
        wxLoginCallback = callback
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "diandi_wx_login"
        wxApi.sendReq(req)
    }

    fun share(product: Product) {
        // If the thumbnail never loads, onResourceReady does not run and nothing is shared.
        Glide.with(Core.instance).asBitmap()
            .load(product.coverImage?.thumbS)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val miniProgramObj = WXMiniProgramObject()
                    miniProgramObj.webpageUrl = product.localShareUrl // 兼容低版本的网页链接
                    miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID"  // 小程序原始id
                    miniProgramObj.path = product.localShareUrl       // 小程序页面路径
                    val msg = WXMediaMessage(miniProgramObj)
                    msg.title = product.productTitle                  // 小程序消息title
                    msg.description = product.productTitle             // 小程序消息desc
                    msg.setThumbImage(resource)                       // 小程序消息封面图片
                    val req = SendMessageToWX.Req()
                    req.transaction = ""
                    req.message = msg
                    req.scene = SendMessageToWX.Req.WXSceneSession   // 目前支持会话
                    wxApi.sendReq(req)
                }
            })
    }

    fun setup() {
    }

}
