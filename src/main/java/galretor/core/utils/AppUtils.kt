/*
 * Stateless helpers for package metadata, version info, APK install, the device id, checks for
 * particular installed apps, process names and foreground state. Most of them read through
 * Core.getInstance() rather than a passed context, so Core must be set up first. Package lookup
 * failures and file read errors are printed and turned into 0, "" or null rather than thrown.
 */
package galretor.core.utils

import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import androidx.core.content.FileProvider

import galretor.core.Core

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

object AppUtils {

    /**
     * Reads a manifest meta-data value for this app. Returns "" when the package lookup fails or
     * the app has no such value.
     */
    fun getMetaValue(context: Context, name: String?): String {
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            appInfo.metaData?.getString(name) ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }

    }


    /**
     * Returns 0 if this package cannot be found.
     */
    fun getVersionCode(context: Context): Int {
        var versionCode = 0
        try {
            versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionCode
    }

    /**
     * Uses the application from Core instead of a parameter, and returns "" when the package
     * lookup fails.
     */
    fun getVersionName(): String =
        try {
            Core.getInstance().packageManager.getPackageInfo(Core.getInstance().packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }

    fun installAPK(context: Context?, apkFilePath: String?) {
        // Does nothing, without any error, for a null context, an empty path or a file that does
        // not exist.
        if (context == null || TextUtils.isEmpty(apkFilePath))
            return

        val apkFile = File(apkFilePath!!)
        if (!apkFile.exists()) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets this start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)


        var uri: Uri?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context,
                context.packageName,
                apkFile)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(apkFile)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        context.startActivity(intent)
    }

    fun getAndroidID(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun isWeixinInstalled(): Boolean {
        val packageManager = Core.getInstance().packageManager
        // Scans every installed package for an exact match with one fixed name.
        val pinfo: MutableList<PackageInfo>? = packageManager.getInstalledPackages(0)
        if (pinfo != null) {
            for (i in pinfo.indices) {
                val pn = pinfo[i].packageName
                if (pn == "com.tencent.mm") {
                    return true
                }
            }
        }
        return false
    }

    fun isQQClientInstalled(): Boolean {
        val packageManager = Core.getInstance().packageManager
        val pinfo: MutableList<PackageInfo>? = packageManager.getInstalledPackages(0)
        if (pinfo != null) {
            for (i in pinfo.indices) {
                val pn = pinfo[i].packageName
                // Matches either of two package names, ignoring case.
                if (pn.equals("com.tencent.qqlite", ignoreCase = true) || pn.equals("com.tencent.mobileqq", ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    fun isSinaInstalled(): Boolean {
        val packageManager = Core.getInstance().packageManager
        val pinfo: MutableList<PackageInfo>? = packageManager.getInstalledPackages(0)
        if (pinfo != null) {
            for (i in pinfo.indices) {
                val pn = pinfo[i].packageName
                if (pn == "com.sina.weibo") {
                    return true
                }
            }
        }
        return false
    }

    fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            // cmdline holds the process arguments, and the first line read gives the process name.
            // Example: pid 1234 reads /proc/1234/cmdline.
            reader = BufferedReader(FileReader("/proc/" + pid + "/cmdline"))
            var processName = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                // Trims every character at or below a space, which also drops any NUL padding.
                processName = processName.trim { it <= ' ' }
            }
            return processName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            if (reader != null) {
                try {
                    reader.close()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }

            }
        }
        return null
    }

    fun hasPermissionToReadAppStatus(): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val appOps = Core.getInstance().getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, counts as no access. Below
            // Android M the check is skipped and true is returned.
            val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), Core.getInstance().packageName)
            return mode == AppOpsManager.MODE_ALLOWED
        }
        return true
    }

    fun isRunningForeground(): Boolean {
        val activityManager = Core.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcessInfo = activityManager.runningAppProcesses
        for (appProcessInfo in runningAppProcessInfo) {
            // Only a process with the same name as the app's main process counts, so another
            // process of this app in the foreground is ignored.
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && appProcessInfo.processName == Core.getInstance().applicationInfo.processName) {
                return true
            }
        }
        return false
    }

    fun setTopApp() {
        // Nothing to do when the app is already in the foreground.
        if (isRunningForeground())
            return

        /*
     * 获取ActivityManager
     */
        val activityManager = Core.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        /*
     * 获得当前运行的task
     */
        val taskList = activityManager.getRunningTasks(100)
        // Walks at most 100 tasks and stops at the first one whose top activity is in this
        // package.
        for (rti in taskList) {
            /*
       * 找到本应用的 task
       */
            if (rti!!.topActivity.packageName == Core.getInstance().packageName) {
                break
            }
        }
    }

}
