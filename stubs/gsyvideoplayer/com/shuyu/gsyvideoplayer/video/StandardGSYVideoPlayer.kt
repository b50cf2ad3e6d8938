// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (com.shuyu.gsyvideoplayer.video), which no
// registry here serves: only the members this app uses; see GSYVideoPlayer.
package com.shuyu.gsyvideoplayer.video

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer

abstract class StandardGSYVideoPlayer : GSYVideoPlayer {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, fullFlag: Boolean) : super(context, fullFlag)

    fun setBottomProgressBarDrawable(drawable: Drawable?) { mBottomProgressBar.progressDrawable = drawable }

    /** Shows the position a drag seeks to on the bottom bar; the texts are for subclasses. */
    protected open fun showProgressDialog(deltaX: Float, seekTime: String, seekTimePosition: Int, totalTime: String, totalTimeDuration: Int) {
        if (totalTimeDuration > 0) mBottomProgressBar.progress = (seekTimePosition * 100L / totalTimeDuration).toInt()
    }
}
