// Stand-in for NetEase Qiyu's nimlib types (com.qiyukf.nimlib.sdk), which no registry here serves:
// only the members this app uses.
package com.qiyukf.nimlib.sdk

import com.qiyukf.nimlib.sdk.msg.constant.NotificationExtraTypeEnum

/** The answer to a request: onSuccess, onFailed with a code, or onException. */
interface RequestCallback<T> {
    fun onSuccess(param: T?)
    fun onFailed(code: Int)
    fun onException(exception: Throwable?)
}

class StatusBarNotificationConfig {
    var notificationSmallIconId = 0
    var notificationExtraType: NotificationExtraTypeEnum? = null
}
