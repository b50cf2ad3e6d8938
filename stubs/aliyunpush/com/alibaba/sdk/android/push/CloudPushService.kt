// Stand-in for Aliyun push (com.alibaba.sdk.android.push), which no registry here serves: only the
// members this app calls. There is no push channel here, so register, bindAccount and unbindAccount
// keep what they are given and answer onFailed with the code NO_CHANNEL; the device id is null.
package com.alibaba.sdk.android.push

import android.content.Context

interface CommonCallback {
    fun onSuccess(response: String?)
    fun onFailed(errorCode: String?, errorMessage: String?)
}

class CloudPushService internal constructor() {
    /** Null: no channel ever gave this device an id. */
    val deviceId: String? = null
    var smallIcon = 0
    var registeredContext: Context? = null
    var account: String? = null

    fun setNotificationSmallIcon(icon: Int) { smallIcon = icon }

    fun register(context: Context, callback: CommonCallback?) {
        registeredContext = context.applicationContext
        callback?.onFailed(NO_CHANNEL, "no push channel here")
    }

    fun bindAccount(account: String?, callback: CommonCallback?) {
        this.account = account
        callback?.onFailed(NO_CHANNEL, "no push channel here")
    }

    fun unbindAccount(callback: CommonCallback?) {
        account = null
        callback?.onFailed(NO_CHANNEL, "no push channel here")
    }

    companion object {
        const val NO_CHANNEL = "NO_CHANNEL"
    }
}
