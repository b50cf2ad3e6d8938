// Stand-in for Aliyun push's MessageReceiver (com.alibaba.sdk.android.push), which no registry here
// serves: the app's receiver's base, with only the callbacks it overrides. A push arrives here as a
// broadcast, action ACTION ("com.alibaba.sdk.android.push.RECEIVE"), extra "type" giving the call:
//   "notification": onNotification, then, if showNotificationNow (true by default), a system
//       notification (channel "push") whose tap sends the same extras back as "opened";
//   "notificationInApp": onNotificationReceivedInApp; "opened": onNotificationOpened;
//   "clickedWithNoAction": onNotificationClickedWithNoAction; "removed": onNotificationRemoved;
//   "message": onMessage with CPushMessage(messageId, title, content).
// Other extras: "title", "summary", "extraMap" (a JSON object of strings: a map for notification and
// notificationInApp, the text itself for opened and clickedWithNoAction), "messageId", "content",
// "openType" (Int), "openActivity", "openUrl".
package com.alibaba.sdk.android.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.notification.CPushMessage
import org.json.JSONObject

open class MessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title")
        val summary = intent.getStringExtra("summary")
        val extra = intent.getStringExtra("extraMap")
        val map = extra?.let { json -> JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.optString(it) } } }
        when (intent.getStringExtra(EXTRA_TYPE)) {
            "notification" -> {
                onNotification(context, title, summary, map)
                if (showNotificationNow(context, map)) notify(context, intent)
            }
            "notificationInApp" -> onNotificationReceivedInApp(context, title, summary, map, intent.getIntExtra("openType", 0),
                intent.getStringExtra("openActivity"), intent.getStringExtra("openUrl"))
            "opened" -> onNotificationOpened(context, title, summary, extra)
            "clickedWithNoAction" -> onNotificationClickedWithNoAction(context, title, summary, extra)
            "removed" -> onNotificationRemoved(context, intent.getStringExtra("messageId"))
            "message" -> onMessage(context, CPushMessage(intent.getStringExtra("messageId"), title, intent.getStringExtra("content")))
        }
    }

    private fun notify(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val opened = Intent(intent).setClass(context, javaClass).putExtra(EXTRA_TYPE, "opened")
        val id = System.currentTimeMillis().toInt()
        val tap = PendingIntent.getBroadcast(context, id, opened, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val icon = PushServiceFactory.getCloudPushService().smallIcon.takeIf { it != 0 } ?: context.applicationInfo.icon
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(context, "push")
        } else @Suppress("DEPRECATION") Notification.Builder(context)
        manager.notify(id, builder.setSmallIcon(icon).setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("summary")).setContentIntent(tap).setAutoCancel(true).build())
    }

    protected open fun onNotification(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?) {}

    protected open fun onNotificationReceivedInApp(context: Context?, title: String?, summary: String?, extraMap: Map<String, String>?,
                                                   openType: Int, openActivity: String?, openUrl: String?) {}

    protected open fun onNotificationOpened(context: Context?, title: String?, summary: String?, extraMap: String?) {}

    protected open fun onNotificationRemoved(context: Context?, messageId: String?) {}

    protected open fun onNotificationClickedWithNoAction(context: Context?, title: String?, summary: String?, extraMap: String?) {}

    protected open fun showNotificationNow(context: Context?, extraMap: Map<String, String>?) = true

    protected open fun onMessage(context: Context?, cPushMessage: CPushMessage?) {}

    companion object {
        const val ACTION = "com.alibaba.sdk.android.push.RECEIVE"
        const val EXTRA_TYPE = "type"
    }
}
