// Stand-in for GSYVideoPlayer's option builder (com.shuyu.gsyvideoplayer.builder), which no registry
// here serves: only the members this app calls. The looping, animation and auto-size flags are kept
// only: there is no decoder to loop, size or animate.
package com.shuyu.gsyvideoplayer.builder

import android.view.View
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer

class GSYVideoOptionBuilder {
    private var playTag = ""
    private var url: String? = null
    private var looping = false
    private var callBack: VideoAllCallBack? = null
    private var thumb: View? = null
    private var showFullAnimation = false
    private var autoFullWithSize = false

    fun setPlayTag(playTag: String) = apply { this.playTag = playTag }
    fun setUrl(url: String?) = apply { this.url = url }
    fun setLooping(looping: Boolean) = apply { this.looping = looping }
    fun setVideoAllCallBack(callBack: VideoAllCallBack?) = apply { this.callBack = callBack }
    fun setThumbImageView(view: View?) = apply { thumb = view }
    fun setShowFullAnimation(show: Boolean) = apply { showFullAnimation = show }
    fun setAutoFullWithSize(auto: Boolean) = apply { autoFullWithSize = auto }

    /** Sets the player up with these options; it returns to its normal, not playing, state. */
    fun build(player: GSYVideoPlayer) = player.setUp(url, playTag, callBack, thumb)
}
