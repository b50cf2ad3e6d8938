/*
 * Receives callbacks from the Alibaba Cloud push SDK by subclassing its MessageReceiver, and logs
 * each one under the PushHelper tag. Only the notification-opened callback acts on its data. It
 * parses the extra JSON string and posts its "path" value to AppShare.clickedNotification.
 * showNotificationNow keeps the superclass decision unchanged and only adds logging.
 */
package galretor.app.push

import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.push.notification.CPushMessage
import galretor.app.AppShare
import galretor.core.Core
import org.json.JSONObject

class MessageReceiver : com.alibaba.sdk.android.push.MessageReceiver() {
    /**
     * Same tag string as PushHelper.TAG, so logs from the receiver and from push setup appear
     * under one filter.
     */
    val TAG = "PushHelper"
    /**
     * 推送通知的回调方法
     * @param context
     * @param title
     * @param summary
     * @param extraMap
     */
    override fun onNotification(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?) {
        Log.d(TAG, "onNotification")
        Log.d(TAG, "$title:$summary:" + Core.gson.toJson(extraMap))
    }

    override fun onNotificationReceivedInApp(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?, openType: Int, openActivity: String?, openUrl: String?) {
        Log.d(TAG, "onNotificationReceivedInApp")
        Log.d(TAG, title + ":" + summary + ":" + Core.gson.toJson(extraMap) + ":" + openType + ":" + openActivity + ":" + openUrl)
    }

    /**
     * 推送通知被打开的回调方法
     * @param context
     * @param title
     * @param summary
     * @param extraMap
     */
    override fun onNotificationOpened(context: Context?, title: String?, summary: String?, extraMap: String?) {
        Log.d(TAG, "onNotificationOpened")
        Log.d(TAG, "$title:$summary:$extraMap")
        try {
            // A null extraMap becomes an empty string, which JSONObject rejects with an exception;
            // the catch below prints it and no path is posted.
            val json = JSONObject(extraMap ?: "")
            // optString yields an empty string when "path" is absent, so a payload like {"id":"7"}
            // posts "".
            val path = json.optString("path") ?: ""
            AppShare.clickedNotification.postValue(path)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * 推送通知被删除的回调方法
     * @param context
     * @param messageId
     */
    override fun onNotificationRemoved(context: Context?, messageId: String?) {
        Log.d(TAG, "onNotificationRemoved")
        Log.d(TAG, messageId.toString())
    }


    override fun onNotificationClickedWithNoAction(context: Context?, title: String?, summary: String?, extraMap: String?) {
        Log.d(TAG, "onNotificationClickedWithNoAction")
        // extraMap is already a String here, so toJson logs it as a quoted, escaped JSON string.
        Log.d(TAG, title + ":" + summary + ":" + Core.gson.toJson(extraMap))
    }

    override fun showNotificationNow(context: Context?, extraMap: Map<String, String>?): Boolean {
        val ret = super.showNotificationNow(context, extraMap)
        Log.d(TAG, "showNotificationNow")
        Log.d(TAG, ret.toString() + ":" + Core.gson.toJson(extraMap))
        return ret
    }

    /**
     * 推送消息的回调方法
     * @param context
     * @param cPushMessage
     */
    override fun onMessage(context: Context?, cPushMessage: CPushMessage?) {
        Log.d(TAG, "onMessage")
        Log.d(TAG, "${Core.gson.toJson(cPushMessage)}")
    }
}
