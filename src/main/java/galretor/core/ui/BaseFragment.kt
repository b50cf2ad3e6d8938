/*
 * Fragment base that fades a dim overlay view in or out. Once setupVideoPlayer is called, it also
 * ties the shared GSYVideoManager player to the fragment's pause, resume and destroy. Its scroll
 * listener releases the playing video when that video's row leaves the visible range of the list.
 */
package galretor.core.ui

import android.animation.ObjectAnimator
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.trello.rxlifecycle3.components.support.RxFragment

import galretor.core.extensions.invisible
import galretor.core.extensions.visible

open class BaseFragment : RxFragment() {

    /**
     * Only setupVideoPlayer sets this and nothing clears it, so lifecycle forwarding to the player
     * stays on for the rest of the fragment's life.
     */
    private var useVideo: Boolean = false


    protected fun toggleDim(view: View, enable: Boolean) {
        if (enable) {
            view.visible()
            val animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
            animator.duration = 100
            animator.start()
        } else {
            val animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
            animator.duration = 100
            animator.start()
            // Makes the view invisible once the 100 ms fade-out ends, so it no longer receives
            // touches; the delay matches the animator duration.
            view.postDelayed({
                view.invisible()
            }, 100)

        }
    }

    override fun onPause() {
        super.onPause()
        if (useVideo)
            GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (useVideo)
            GSYVideoManager.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (useVideo) {
            GSYVideoManager.releaseAllVideos()
        }
    }

    fun setupVideoPlayer(view: RecyclerView) {
        useVideo = true
        view.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = view.layoutManager
                if (layoutManager is LinearLayoutManager) {
                    val firstVisibleItem = layoutManager
                        .findFirstVisibleItemPosition()
                    val lastVisibleItem = layoutManager
                        .findLastVisibleItemPosition()
                    val playPosition = GSYVideoManager.instance().playPosition

                    if (playPosition >= 0) {
                        val position = GSYVideoManager.instance().playPosition
                        //大于0说明有播放
                        val currentPlayTag = GSYVideoManager.instance().playTag

                        // Only a video whose play tag equals this adapter's hash code as a string
                        // belongs to this list, so rows must set that tag when they start playing.
                        // Example: with rows 3 to 7 visible, a video playing at position 2 is
                        // released, unless it is in full screen, and row 2 is rebound through
                        // notifyItemChanged.
                        if (currentPlayTag == (view.adapter?.hashCode() ?: 0).toString()) {
                            if ((position < firstVisibleItem || position > lastVisibleItem)) {
                                if (!GSYVideoManager.isFullState(activity)) {
                                    GSYVideoManager.releaseAllVideos()
                                    view.adapter?.notifyItemChanged(position)
                                }

                            }
                        }
                    }
                }
            }
        })
    }

}
