// Stand-in for GSYVideoPlayer's callbacks (com.shuyu.gsyvideoplayer.listener), which no registry
// here serves: the stand-in player's events, each with an empty default.
package com.shuyu.gsyvideoplayer.listener

interface VideoAllCallBack {
    /** Start was tapped and the player prepares url. */
    fun onStartPrepared(url: String?) {}

    /** The player plays url. */
    fun onPrepared(url: String?) {}

    fun onEnterFullscreen(url: String?) {}

    fun onQuitFullscreen(url: String?) {}
}

open class GSYSampleCallBack : VideoAllCallBack
