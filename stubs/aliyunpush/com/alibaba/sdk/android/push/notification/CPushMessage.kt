// Stand-in for Aliyun push's CPushMessage (com.alibaba.sdk.android.push.notification), which no
// registry here serves: a message as MessageReceiver reads it.
package com.alibaba.sdk.android.push.notification

class CPushMessage(val messageId: String?, val title: String?, val content: String?)
