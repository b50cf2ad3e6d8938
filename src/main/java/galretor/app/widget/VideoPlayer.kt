/*
 * Inline and fullscreen video view built on StandardGSYVideoPlayer, using its own layout with a
 * cover, a mute icon, a bottom row and a countdown label. Each of the three constructors wires the
 * same handlers: the fullscreen button starts playback when needed and then opens the fullscreen
 * window, a cover tap forwards to that button, and the mute icon toggles the shared
 * GSYVideoManager mute flag. The state-change overrides call super first and then adjust
 * visibility, mostly by following the fullscreen flag. Progress updates refresh the remaining-time
 * label, and horizontal drags seek.
 */
package galretor.app.widget

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer

import galretor.app.R
import galretor.core.extensions.gone
import galretor.core.extensions.invisible
import galretor.core.extensions.resColor
import galretor.core.extensions.toVisibility
import galretor.core.extensions.toVisibilityReverse
import galretor.core.extensions.visible

import kotlinx.android.synthetic.main.item_video_player.view.*

import org.jetbrains.anko.onClick

class VideoPlayer: StandardGSYVideoPlayer {
    constructor(context: Context) : super(context) {
        fullscreenButton?.onClick {
            // start playback first unless state is 1 or 2
            if (mCurrentState != 1 && mCurrentState != 2) mStartButton?.callOnClick()
            startWindowFullscreen(context, false, true)
        }
        backButton?.gone()
        titleTextView?.gone()

        // Routing the cover tap through the fullscreen button reuses its start-then-fullscreen
        // logic.
        coverV.onClick{ fullscreenButton?.callOnClick() }
        // A selected icon means sound on: selection is flipped first and its negation goes to
        // setNeedMute, so unselected to selected unmutes the manager.
        muteIV.onClick { muteIV.isSelected = !muteIV.isSelected; GSYVideoManager.instance().setNeedMute(!muteIV.isSelected) }

        // A transparent drawable leaves the bottom progress bar in the layout but paints nothing.
        setBottomProgressBarDrawable(ColorDrawable(resColor(R.color.transparent)))
    }

    /**
     * Wiring matches the first constructor line for line, so any change to a handler must be made
     * in all three constructors.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        fullscreenButton?.onClick {
            // start playback first unless state is 1 or 2
            if (mCurrentState != 1 && mCurrentState != 2) mStartButton?.callOnClick()
            startWindowFullscreen(context, false, true)
        }
        backButton?.gone()
        titleTextView?.gone()

        coverV.onClick { fullscreenButton?.callOnClick() }
        muteIV.onClick { muteIV.isSelected = !muteIV.isSelected; GSYVideoManager.instance().setNeedMute(!muteIV.isSelected) }


        setBottomProgressBarDrawable(ColorDrawable(resColor(R.color.transparent)))
    }

    /**
     * Same wiring again for the constructor taking the fullscreen flag.
     */
    constructor(context: Context, fullFlag: Boolean) : super(context, fullFlag) {
        fullscreenButton?.onClick {
            // start playback first unless state is 1 or 2
            if (mCurrentState != 1 && mCurrentState != 2) mStartButton?.callOnClick()
            startWindowFullscreen(context, false, true)
        }
        backButton?.gone()
        titleTextView?.gone()

        coverV.onClick { fullscreenButton?.callOnClick() }
        muteIV.onClick { muteIV.isSelected = !muteIV.isSelected; GSYVideoManager.instance().setNeedMute(!muteIV.isSelected) }

        setBottomProgressBarDrawable(ColorDrawable(resColor(R.color.transparent)))
    }

    override fun getLayoutId(): Int {
        return R.layout.item_video_player
    }

    override fun changeUiToPreparingShow(){
        super.changeUiToPreparingShow()
        mThumbImageViewLayout?.visible()
        mLoadingProgressBar?.gone()
        // The bottom container follows the fullscreen flag, so the inline view keeps its own
        // bottom row instead.
        mBottomContainer?.visibility = mIfCurrentIsFullscreen.toVisibility()
    }

    override fun changeUiToPlayingShow()  {
        super.changeUiToPlayingShow()
        // The start button is likewise tied to fullscreen while playing.
        mStartButton?.visibility = mIfCurrentIsFullscreen.toVisibility()
        mBottomContainer?.visibility = mIfCurrentIsFullscreen.toVisibility()
        muteIV?.visible()
    }

    override fun changeUiToPauseShow() {
        super.changeUiToPauseShow()
        mBottomContainer?.visibility = mIfCurrentIsFullscreen.toVisibility()
        // The icon becomes invisible rather than gone, so the layout around it keeps its space.
        muteIV?.invisible()
    }

    override fun changeUiToPlayingBufferingShow() {
        super.changeUiToPlayingBufferingShow()
        mLoadingProgressBar?.gone()
        mBottomContainer?.visibility = mIfCurrentIsFullscreen.toVisibility()
    }

    override fun changeUiToCompleteShow(){
        super.changeUiToCompleteShow()
        // Completion hides the bottom container whether or not the view is fullscreen.
        mBottomContainer.gone()
    }

    override fun setIfCurrentIsFullscreen(ifCurrentIsFullscreen: Boolean) {
        super.setIfCurrentIsFullscreen(ifCurrentIsFullscreen)
        // Reverse mapping: the cover and bottom row show only outside fullscreen, the opposite of
        // the controls above.
        coverV.visibility = ifCurrentIsFullscreen.toVisibilityReverse()
        bottomLL.visibility = ifCurrentIsFullscreen.toVisibilityReverse()
    }

    override fun resolveNormalVideoShow(oldF: View?, vp: ViewGroup?, gsyVideoPlayer: GSYVideoPlayer?) {
        super.resolveNormalVideoShow(oldF, vp, gsyVideoPlayer)
        // Leaving fullscreen resets the icon to not selected, and the manager is muted to match.
        muteIV.isSelected = false
        // Returning inline always mutes, matching the icon's unselected state set just before.
        GSYVideoManager.instance().setNeedMute(true)
    }

    /**
     * Every view here must sit in a RelativeLayout, since each layoutParams is cast to
     * RelativeLayout.LayoutParams.
     */
    fun setControllerBottomPadding(padding: Int) {
        (mBottomContainer.layoutParams as RelativeLayout.LayoutParams).bottomMargin = padding
        (mBottomProgressBar.layoutParams as RelativeLayout.LayoutParams).bottomMargin = padding
        (bottomLL.layoutParams as RelativeLayout.LayoutParams).bottomMargin = padding
    }

    override fun setProgressAndTime(progress: Int, secProgress: Int, currentTime: Int, totalTime: Int, forceChange: Boolean) {
        super.setProgressAndTime(progress, secProgress, currentTime, totalTime, forceChange)
        // The label shows remaining time, e.g. totalTime 60000 and currentTime 15000 pass 45000 to
        // stringForTime.
        countdownDurationTV.text = CommonUtil.stringForTime(totalTime - currentTime)
    }

    override fun onBackFullscreen() {
        super.onBackFullscreen()

    }

    /**
     * Only the seek drag is handled here; width and height are swapped in landscape so curWidth is
     * always the horizontal extent.
     */
    override fun touchSurfaceMove(deltaX: Float, deltaY: Float, y: Float) {
        val curWidth: Int
        val curHeight: Int
        if (activityContext != null) {
            curWidth = if (CommonUtil.getCurrentScreenLand(activityContext as Activity)) mScreenHeight else mScreenWidth
            curHeight = if (CommonUtil.getCurrentScreenLand(activityContext as Activity)) mScreenWidth else mScreenHeight
        } else {
            curWidth = 0
            curHeight = 0
        }
        if (mChangePosition) {
            val totalTimeDuration = duration
            // Float arithmetic, e.g. mDownPosition 10000, deltaX 100, duration 60000, curWidth
            // 1080, mSeekRatio 1 gives 10000 + 5555.5, truncated to 15555.
            mSeekTimePosition = (mDownPosition + deltaX * totalTimeDuration / curWidth / mSeekRatio).toInt()
            // The result is capped at the total duration.
            if (mSeekTimePosition > totalTimeDuration)
                mSeekTimePosition = totalTimeDuration

            val seekTime = CommonUtil.stringForTime(mSeekTimePosition)
            val totalTime = CommonUtil.stringForTime(totalTimeDuration)

            showProgressDialog(deltaX, seekTime, mSeekTimePosition, totalTime, totalTimeDuration)
        }
    }

}
