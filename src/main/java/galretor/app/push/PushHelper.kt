/*
 * Sets up Alibaba Cloud push for the app and keeps the push account in step with the stored
 * session. init creates a notification channel on Android O and later, then initialises the SDK
 * against Core.instance. It also sets the small icon and registers the device, with callbacks that
 * only log. bindAccount binds the signed-in user's id, or unbinds when there is no user; the
 * outcome arrives asynchronously and is only logged.
 */
package galretor.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context.NOTIFICATION_SERVICE
import android.graphics.Color
import android.os.Build
import android.util.Log
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import galretor.app.R
import galretor.core.Core
import galretor.core.store.getSession

object PushHelper {

    const val TAG = "PushHelper"

    fun init() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 初始化 Android O的Channel
            // These settings apply only to notifications posted to channel id "1". Once a device
            // already has that channel, Android keeps its existing importance, light and vibration
            // settings, so later edits here don't reach it.
            val channel = NotificationChannel("1", "default", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "notification"//设置描述
            channel.enableLights(true)//设置指示灯
            channel.lightColor = Color.RED
            channel.enableVibration(true)//开启震动
            // Alternating off and on durations in milliseconds, starting with a 100 ms wait before
            // the first vibration.
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            val notificationManager = Core.instance.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        //初始化 SDK
        PushServiceFactory.init(Core.instance)
        //设置默认弹框小图标
        PushServiceFactory.getCloudPushService().setNotificationSmallIcon(R.drawable._notification_status)

        // 注册消息通道
        PushServiceFactory.getCloudPushService().register(Core.instance, object : CommonCallback {
            override fun onSuccess(response: String?) {
                Log.d(TAG, "init cloudchannel success $response")
            }

            override fun onFailed(errorCode: String?, errorMessage: String?) {
                Log.d(TAG, "init cloudchannel fail $errorCode $errorMessage")
            }
        })

        val pushService = PushServiceFactory.getCloudPushService()
        Log.d(TAG,"push device id:"+pushService.deviceId)
    }

    fun bindAccount() {
        //解绑和绑定账号
        getSession(Core.instance)?.user?.let { user ->
            PushServiceFactory.getCloudPushService().bindAccount(user.id, object : CommonCallback {
                override fun onSuccess(response: String?) {
                    Log.d(TAG, "bind account success $response")
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    Log.d(TAG, "bind account fail $errorCode $errorMessage")
                }
            })

        } ?: {
            // The lambda is invoked by the trailing (), unbinding the device from any account.
            PushServiceFactory.getCloudPushService().unbindAccount(object : CommonCallback {
                override fun onSuccess(response: String?) {
                    Log.d(TAG, "unbind account success $response")
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    Log.d(TAG, "unbind account fail $errorCode $errorMessage")
                }
            })
        }()
    }
}
