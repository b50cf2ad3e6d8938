/*
 * Gives Context helpers that tolerate null receivers, grant URI access to apps that handle an
 * intent, and check overlay permission. Null contexts yield null or do nothing.
 */
package galretor.core.extensions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import galretor.core.widget.LoadMoreCreator

import net.idik.lib.slimadapter.ex.loadmore.SimpleLoadMoreViewCreator

/**
 * if context is null, it will return null.
 */
fun Context?.generateMoreViewCreator(): SimpleLoadMoreViewCreator? {
    if (this == null) {
        return null
    }
    return LoadMoreCreator(this)
}

fun Context?.grantReadWritePermissionTo(uri: Uri, intent: Intent) {
    if (this == null) {
        return
    }
    // Only activities matching the default category are found. Each of their packages is granted
    // both read and write access on the URI.
    val resInfoList = packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
    )
    for (resInfo in resInfoList) {
        val packageName = resInfo.activityInfo.packageName
        grantUriPermission(packageName, uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
}

/**
 * Before API 23 overlays need no runtime grant, so this always reports true there.
 */
val Context.canDrawOverlays
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Settings.canDrawOverlays(this)
    } else {
        true
    }

fun Any?.isNotNull() = this != null
fun Any?.isNull() = this == null
