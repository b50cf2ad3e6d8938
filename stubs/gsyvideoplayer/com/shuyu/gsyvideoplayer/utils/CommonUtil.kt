// Stand-in for GSYVideoPlayer's CommonUtil (com.shuyu.gsyvideoplayer.utils), which no registry here
// serves: only the members this app calls.
package com.shuyu.gsyvideoplayer.utils

import android.app.Activity
import android.content.res.Configuration

object CommonUtil {
    /** Milliseconds as "mm:ss", or "h:mm:ss" from an hour on; 0 and less give "00:00". */
    @JvmStatic
    fun stringForTime(timeMs: Int): String {
        val s = maxOf(timeMs, 0) / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
    }

    /** Whether the activity is in landscape. */
    @JvmStatic
    fun getCurrentScreenLand(activity: Activity) =
        activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
