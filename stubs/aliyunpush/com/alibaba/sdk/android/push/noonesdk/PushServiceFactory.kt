// Stand-in for Aliyun push's PushServiceFactory (com.alibaba.sdk.android.push.noonesdk), which no
// registry here serves: only the members this app calls; init keeps the context.
package com.alibaba.sdk.android.push.noonesdk

import android.content.Context
import com.alibaba.sdk.android.push.CloudPushService

object PushServiceFactory {
    private val service = CloudPushService()
    var context: Context? = null

    @JvmStatic
    fun init(context: Context) { this.context = context.applicationContext }

    @JvmStatic
    fun getCloudPushService() = service
}
