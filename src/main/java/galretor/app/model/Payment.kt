package galretor.app.model

import galretor.core.Core

/**
 * params is read as WeChatPayData whatever method says; null params give null.
 */
data class Payment(val method: String?, val params: Any?) {
    // Re-maps the loosely typed params payload into WeChatPayData via a JSON round trip
    val localWeChatPayData: WeChatPayData?
        get() = Core.gson.fromJson(Core.gson.toJson(params), WeChatPayData::class.java)
}
