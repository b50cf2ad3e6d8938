/*
 * Receives WeChat Pay results. It creates its own SDK instance with the configured app id, routes
 * the launching intent and any later ones through it, and posts pay responses on RxBus as
 * WechatPayResultEvent before closing without animation.
 */
package galretor.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import galretor.app.bus.WechatPayResultEvent
import galretor.app.config.Config
import galretor.core.bus.RxBus

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    lateinit var api: IWXAPI
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api = WXAPIFactory.createWXAPI(this, Config.info.wechatId)
        api.handleIntent(getIntent(), this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so later reads see the newest delivery.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp?) {
        // Null and non-pay responses are ignored and leave the activity open.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            RxBus.defaultBus.post(WechatPayResultEvent(resp))
            finish()
            overridePendingTransition(0, 0)
        }
    }
}
