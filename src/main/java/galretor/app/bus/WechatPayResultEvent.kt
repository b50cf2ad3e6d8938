package galretor.app.bus

import com.tencent.mm.opensdk.modelbase.BaseResp

// 微信支付结果
data class WechatPayResultEvent(val result: BaseResp?)
