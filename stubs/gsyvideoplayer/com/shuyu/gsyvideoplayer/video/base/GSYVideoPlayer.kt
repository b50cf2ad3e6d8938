// Stand-in for GSYVideoPlayer's player (com.shuyu.gsyvideoplayer.video.base), which no registry here
// serves: only the constructors, fields and overridable methods this app uses. With no decoder, it
// keeps its state (url, playing, position; mute is the manager's) and shows its cover and controls;
// the duration is 0 and the position moves only by seeking. It inflates the subclass's layout and
// finds its views by the id names start, thumb, loading, layout_bottom, bottom_progressbar,
// fullscreen, back, title and surface_container.
package com.shuyu.gsyvideoplayer.video.base

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack
import kotlin.math.abs

/**
 * Tapping start goes from preparing to playing within the one call, so onStartPrepared and
 * onPrepared reach the callback back to back, whereas the library fires onPrepared only after its
 * player has asynchronously prepared the media.
 */
abstract class GSYVideoPlayer : FrameLayout {
    constructor(context: Context) : super(context) { init() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init() }
    constructor(context: Context, fullFlag: Boolean) : super(context) { mIfCurrentIsFullscreen = fullFlag; init() }

    protected var mCurrentState = CURRENT_STATE_NORMAL
    protected var mIfCurrentIsFullscreen = false
    protected var mStartButton: View? = null
    protected var mThumbImageViewLayout: RelativeLayout? = null
    protected var mLoadingProgressBar: View? = null
    protected lateinit var mBottomContainer: ViewGroup
    protected lateinit var mBottomProgressBar: ProgressBar
    protected var mScreenWidth = 0
    protected var mScreenHeight = 0
    /** A horizontal drag on the surface seeks from mDownPosition to mSeekTimePosition. */
    protected var mChangePosition = false
    protected var mSeekTimePosition = 0
    protected var mDownPosition = 0
    protected var mSeekRatio = 1f

    var fullscreenButton: ImageView? = null
    var backButton: ImageView? = null
    var titleTextView: TextView? = null

    var url: String? = null
    var playTag = ""
    var position = 0 // ms
    val isPlaying get() = mCurrentState == CURRENT_STATE_PLAYING
    internal val isFullscreen get() = mIfCurrentIsFullscreen

    val duration: Int get() = 0

    val activityContext: Context?
        get() {
            var c = context
            while (c is ContextWrapper && c !is Activity) c = c.baseContext
            return c as? Activity
        }

    private var callBack: VideoAllCallBack? = null
    private var thumb: View? = null
    private var pausedByLifecycle = false
    private var downX = 0f
    private var downY = 0f
    /** The fullscreen copy, or in the copy the inline player; the copy keeps the flags it set. */
    private var other: GSYVideoPlayer? = null
    private var windowFlags = 0

    abstract fun getLayoutId(): Int

    private fun init() {
        View.inflate(context, getLayoutId(), this)
        fun <V : View> find(name: String): V? = findViewById(resources.getIdentifier(name, "id", context.packageName))
        mStartButton = find("start")
        mThumbImageViewLayout = find("thumb")
        mLoadingProgressBar = find("loading")
        mBottomContainer = find("layout_bottom")!!
        mBottomProgressBar = find("bottom_progressbar")!!
        fullscreenButton = find("fullscreen")
        backButton = find("back")
        titleTextView = find("title")
        mScreenWidth = resources.displayMetrics.widthPixels
        mScreenHeight = resources.displayMetrics.heightPixels
        mStartButton?.setOnClickListener { if (isPlaying) pause() else play() }
        backButton?.setOnClickListener { if (mIfCurrentIsFullscreen) other?.onBackFullscreen() }
        find<View>("surface_container")?.setOnTouchListener { _, e -> touch(e) }
        if (mIfCurrentIsFullscreen) {
            isFocusableInTouchMode = true
            setOnKeyListener { _, code, e ->
                if (code == KeyEvent.KEYCODE_BACK && e.action == KeyEvent.ACTION_UP) other?.onBackFullscreen()
                code == KeyEvent.KEYCODE_BACK
            }
        }
        controls(true, false, false)
    }

    internal fun setUp(url: String?, playTag: String, callBack: VideoAllCallBack?, thumb: View?) {
        if (GSYVideoManager.instance().player === this) GSYVideoManager.releaseAllVideos() else release()
        this.url = url
        this.playTag = playTag
        this.callBack = callBack
        setThumb(thumb)
    }

    private fun setThumb(view: View?) {
        thumb = view
        mThumbImageViewLayout?.removeAllViews()
        (view?.parent as? ViewGroup)?.removeView(view)
        if (view != null) mThumbImageViewLayout?.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    private fun play() {
        val manager = GSYVideoManager.instance()
        if (manager.player !== this) manager.player?.release()
        manager.player = this
        manager.playTag = playTag
        mCurrentState = CURRENT_STATE_PREPARING
        changeUiToPreparingShow()
        callBack?.onStartPrepared(url)
        mCurrentState = CURRENT_STATE_PLAYING
        showState()
        callBack?.onPrepared(url)
    }

    private fun pause() {
        mCurrentState = CURRENT_STATE_PAUSE
        showState()
    }

    internal fun lifecyclePause() {
        pausedByLifecycle = isPlaying
        if (pausedByLifecycle) pause()
    }

    internal fun lifecycleResume() {
        if (pausedByLifecycle) play()
        pausedByLifecycle = false
    }

    internal fun release() {
        mCurrentState = CURRENT_STATE_NORMAL
        position = 0
        showState()
    }

    private fun showState() {
        when (mCurrentState) {
            CURRENT_STATE_PREPARING -> changeUiToPreparingShow()
            CURRENT_STATE_PLAYING -> changeUiToPlayingShow()
            CURRENT_STATE_PAUSE -> changeUiToPauseShow()
            else -> controls(true, false, false)
        }
        // Progress and secondary progress are always passed as 0, so each state change empties the
        // bottom bar, whereas the library fills it from the playback and buffering position.
        setProgressAndTime(0, 0, position, duration, false)
    }

    private fun controls(start: Boolean, loading: Boolean, bottom: Boolean) {
        mStartButton?.visibility = if (start) VISIBLE else INVISIBLE
        mStartButton?.isSelected = isPlaying
        mLoadingProgressBar?.visibility = if (loading) VISIBLE else INVISIBLE
        mBottomContainer.visibility = if (bottom) VISIBLE else INVISIBLE
    }

    protected open fun changeUiToPreparingShow() = controls(false, true, false)
    protected open fun changeUiToPlayingShow() = controls(true, false, true)
    protected open fun changeUiToPauseShow() = controls(true, false, true)
    protected open fun changeUiToPlayingBufferingShow() = controls(false, true, true)
    protected open fun changeUiToCompleteShow() = controls(true, false, false)

    open fun setIfCurrentIsFullscreen(ifCurrentIsFullscreen: Boolean) {
        mIfCurrentIsFullscreen = ifCurrentIsFullscreen
    }

    /** Shows progress (0..100) on the bottom bar; the times are for subclasses that show them. */
    protected open fun setProgressAndTime(progress: Int, secProgress: Int, currentTime: Int, totalTime: Int, forceChange: Boolean) {
        mBottomProgressBar.progress = progress
        mBottomProgressBar.secondaryProgress = secProgress
    }

    /** A subclass sets mSeekTimePosition here. */
    protected open fun touchSurfaceMove(deltaX: Float, deltaY: Float, y: Float) {}

    private fun touch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                mDownPosition = position
                mSeekTimePosition = position
                mChangePosition = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - downX
                if (abs(dx) > ViewConfiguration.get(context).scaledTouchSlop) mChangePosition = true
                touchSurfaceMove(dx, e.y - downY, e.y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (mChangePosition) {
                position = maxOf(mSeekTimePosition, 0)
                mChangePosition = false
                showState()
            }
        }
        return true
    }

    /**
     * Lays a copy of this player (its (Context, Boolean) constructor) over the activity's content,
     * hiding the status bar if asked (the action bar flag is kept only); on the copy, goes back.
     */
    open fun startWindowFullscreen(context: Context, actionBar: Boolean, statusBar: Boolean): GSYVideoPlayer? {
        if (mIfCurrentIsFullscreen) {
            other?.onBackFullscreen()
            return null
        }
        val activity = activityContext as? Activity ?: return null
        val content = activity.findViewById<ViewGroup?>(android.R.id.content) ?: return null
        val full = javaClass.getConstructor(Context::class.java, Boolean::class.javaPrimitiveType).newInstance(context, true)
        full.takeState(this)
        full.other = this
        other = full
        if (statusBar && (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            full.windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN
            activity.window.addFlags(full.windowFlags)
        }
        content.addView(full, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        full.setIfCurrentIsFullscreen(true)
        full.showState()
        full.requestFocus()
        if (GSYVideoManager.instance().player === this) GSYVideoManager.instance().player = full
        callBack?.onEnterFullscreen(url)
        return full
    }

    /** Leaves fullscreen: the fullscreen copy goes and this player takes its state back. */
    protected open fun onBackFullscreen() {
        val full = other ?: return
        resolveNormalVideoShow(full, full.parent as? ViewGroup, full)
    }

    /** Removes oldF from vp and takes the state of gsyVideoPlayer (the fullscreen copy). */
    protected open fun resolveNormalVideoShow(oldF: View?, vp: ViewGroup?, gsyVideoPlayer: GSYVideoPlayer?) {
        vp?.removeView(oldF)
        if (gsyVideoPlayer != null) {
            takeState(gsyVideoPlayer)
            if (gsyVideoPlayer.windowFlags != 0) (activityContext as? Activity)?.window?.clearFlags(gsyVideoPlayer.windowFlags)
            if (GSYVideoManager.instance().player === gsyVideoPlayer) GSYVideoManager.instance().player = this
        }
        other = null
        setIfCurrentIsFullscreen(false)
        showState()
        callBack?.onQuitFullscreen(url)
    }

    private fun takeState(from: GSYVideoPlayer) {
        url = from.url
        playTag = from.playTag
        callBack = from.callBack
        position = from.position
        mCurrentState = from.mCurrentState
        setThumb(from.thumb)
        from.thumb = null
    }

    companion object {
        const val CURRENT_STATE_NORMAL = 0
        const val CURRENT_STATE_PREPARING = 1
        const val CURRENT_STATE_PLAYING = 2
        const val CURRENT_STATE_PAUSE = 3
    }
}
