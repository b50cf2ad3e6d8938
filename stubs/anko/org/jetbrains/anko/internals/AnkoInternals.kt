// Stand-in for Anko's internals (org.jetbrains.anko.internals), which no registry here serves: only
// the member this app calls.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {
    /**
     * Starts [activity] with [params] as extras (String, CharSequence, Int, Long, Float, Double,
     * Boolean, Bundle, Parcelable, Serializable; null puts a null Serializable). A context that is
     * not an Activity starts it in a new task.
     */
    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(ctx, activity)
        for ((k, v) in params) when (v) {
            null -> intent.putExtra(k, null as Serializable?)
            is Int -> intent.putExtra(k, v)
            is Long -> intent.putExtra(k, v)
            is Float -> intent.putExtra(k, v)
            is Double -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v)
            is String -> intent.putExtra(k, v)
            is CharSequence -> intent.putExtra(k, v)
            is Bundle -> intent.putExtra(k, v)
            is Parcelable -> intent.putExtra(k, v)
            is Serializable -> intent.putExtra(k, v)
            else -> throw IllegalArgumentException("extra $k of ${v.javaClass} is not supported")
        }
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
