// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), which no registry here serves: playback
// is a device's work, so the manager only keeps the players' state; no decoder.
package com.shuyu.gsyvideoplayer

import android.app.Activity

class GSYVideoManager {

    /** The list position of the playing video, -1 when none plays. */
    var playPosition = -1

    /** The tag of the list that plays it. */
    var playTag = ""

    companion object {
        private val manager = GSYVideoManager()

        @JvmStatic
        fun instance() = manager

        @JvmStatic
        fun onPause() {}

        @JvmStatic
        fun onResume() {}

        @JvmStatic
        fun releaseAllVideos() {
            manager.playPosition = -1
            manager.playTag = ""
        }

        @JvmStatic
        fun isFullState(activity: Activity?) = false
    }
}
