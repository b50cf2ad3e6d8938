// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), which no registry here serves: playback
// is a device's work, so the manager only keeps the players' state; no decoder.
package com.shuyu.gsyvideoplayer

import android.app.Activity
import android.view.ViewGroup
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer

class GSYVideoManager {

    /** The list position of the playing video, -1 when none plays. */
    var playPosition = -1

    /** The tag of the list that plays it. */
    var playTag = ""

    /** Whether sound is off, as setNeedMute last set it. */
    var muted = false

    /** The player that last started, until released. */
    var player: GSYVideoPlayer? = null
        internal set

    fun setNeedMute(needMute: Boolean) { muted = needMute }

    companion object {
        private val manager = GSYVideoManager()

        @JvmStatic
        fun instance() = manager

        /** Pauses the current player; onResume plays it again if this paused it. */
        @JvmStatic
        fun onPause() = manager.player?.lifecyclePause()

        @JvmStatic
        fun onResume() = manager.player?.lifecycleResume()

        @JvmStatic
        fun releaseAllVideos() {
            manager.player?.release()
            manager.player = null
            manager.playPosition = -1
            manager.playTag = ""
        }

        /** Whether a fullscreen player lies over the activity's content. */
        @JvmStatic
        fun isFullState(activity: Activity?): Boolean {
            val content = activity?.findViewById<ViewGroup>(android.R.id.content) ?: return false
            return (0 until content.childCount).any { (content.getChildAt(it) as? GSYVideoPlayer)?.isFullscreen == true }
        }
    }
}
