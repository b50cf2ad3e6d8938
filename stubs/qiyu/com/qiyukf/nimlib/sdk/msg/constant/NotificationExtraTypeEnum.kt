// Stand-in for NetEase Qiyu's NotificationExtraTypeEnum (com.qiyukf.nimlib.sdk.msg.constant), which
// no registry here serves: the value this app uses.
package com.qiyukf.nimlib.sdk.msg.constant

enum class NotificationExtraTypeEnum { MESSAGE }
