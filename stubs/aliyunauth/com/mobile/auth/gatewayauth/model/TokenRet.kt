// Stand-in for Aliyun number auth's TokenRet (com.mobile.auth.gatewayauth.model), which no registry
// here serves: the fields the app reads with Gson, and the message.
package com.mobile.auth.gatewayauth.model

class TokenRet {
    var code: String? = null
    var msg: String? = null
    var token: String? = null
}
