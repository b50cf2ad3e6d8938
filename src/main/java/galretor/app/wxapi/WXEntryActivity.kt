/*
 * Receives WeChat SDK callbacks. On create, it forwards any message-extension string from the
 * launching intent to MainActivity, then gives the intent to the shared SDK instance in
 * ThirdHelper, which calls onResp back on this activity. onResp hands a successful login's
 * authorization code to ThirdHelper's login callback and finishes the activity.
 */
package galretor.app.wxapi

import android.os.Bundle

import com.gyf.immersionbar.ImmersionBar
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import galretor.app.helper.ThirdHelper
import galretor.app.ui.BaseActivity
import galretor.app.ui.main.MainActivity

import org.jetbrains.anko.startActivity

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {
    /**
     * Both values are compared against BaseResp.type in onResp to tell login responses from share
     * responses.
     */
    private val RETURN_MSG_TYPE_LOGIN = 1 // 登录
    private val RETURN_MSG_TYPE_SHARE = 2 // 分享

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .transparentBar()
            .init()
        val extras = intent.extras
        val data = extras?.get("_wxobject_message_ext")?.toString()
        // Missing or blank values are skipped, so MainActivity is started only when the launch
        // carried a non-blank extension string.
        if (data.isNullOrBlank().not()) {
            startActivity<MainActivity>("data" to data.toString())
        }
        ThirdHelper.wxApi.handleIntent(intent, this)
    }

    override fun onResp(baseResp: BaseResp) {
        when (baseResp.errCode) {
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                //拒绝授权
                when (baseResp.type) {
                    RETURN_MSG_TYPE_LOGIN -> {
                    }
                    RETURN_MSG_TYPE_SHARE -> {
                    }
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                //发送取消
                when (baseResp.type) {
                    RETURN_MSG_TYPE_LOGIN -> {
                    }
                    RETURN_MSG_TYPE_SHARE -> {
                    }
                }
            }
            BaseResp.ErrCode.ERR_OK -> {
                //发送成功
                when (baseResp.type) {
                    RETURN_MSG_TYPE_LOGIN -> {
                        //把微信返回的code交给登录回调
                        val code = (baseResp as SendAuth.Resp).code
                        ThirdHelper.wxLoginCallback?.invoke(code)
                    }
                    RETURN_MSG_TYPE_SHARE -> {
                    }
                }
            }
        }
        // This runs for every error code and type, including unmatched ones, so the activity
        // closes after any response.
        finish()
    }

    override fun onReq(req: BaseReq?) {
    }
}
