// Stand-in for StatefulLayout (com.gturedi.views), which no registry here serves: only the members
// this app calls, written from its calls.
package com.gturedi.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Wraps its content and shows instead of it a loading state (spinner and message) or an error
 * state (message and a retry button).
 */
class StatefulLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var inAnimation: Animation? = null
    private var stateView: View? = null

    fun setInAnimation(animation: Animation) {
        inAnimation = animation
    }

    /** The state view leaves at once: an animation left unfinished would keep drawing it. */
    @Suppress("UNUSED_PARAMETER")
    fun setOutAnimation(animation: Animation) = Unit

    fun showLoading(message: String = "加载中…") = showState(ProgressBar(context), message, null)

    fun showError(message: String, onRetry: OnClickListener) =
        showState(null, message, Button(context).apply {
            text = "重试"
            setOnClickListener(onRetry)
        })

    fun showContent() {
        stateView?.let {
            it.clearAnimation()
            removeView(it)
        }
        stateView = null
        for (i in 0 until childCount) getChildAt(i).visibility = View.VISIBLE
    }

    private fun showState(top: View?, message: String, bottom: View?) {
        showContent()
        for (i in 0 until childCount) getChildAt(i).visibility = View.GONE
        val state = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            top?.let { addView(it) }
            addView(TextView(context).apply {
                text = message
                gravity = Gravity.CENTER
            })
            bottom?.let { addView(it) }
        }
        addView(state, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        inAnimation?.let { state.startAnimation(it) }
        stateView = state
    }
}
