package galretor.core.ui

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import galretor.core.R
import galretor.core.annotation.AutoHideKeyboard
import galretor.core.annotation.Backable
import galretor.core.utils.KeyboardUtils

/**
 * The app's activity base. It reads the runtime annotations: @Backable wires the layout's back
 * button (backIV) to onBackPressed, and @AutoHideKeyboard hides the keyboard when a touch lands
 * outside the focused input.
 */
open class BaseActivity : RxActivity() {

    override fun onContentChanged() {
        super.onContentChanged()
        // Runs inside setContentView, so a listener the subclass sets afterwards still wins.
        if (javaClass.isAnnotationPresent(Backable::class.java)) {
            findViewById<View>(R.id.backIV)?.setOnClickListener { onBackPressed() }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN && javaClass.isAnnotationPresent(AutoHideKeyboard::class.java)) {
            val focused = currentFocus
            if (focused is EditText) {
                val rect = Rect()
                focused.getGlobalVisibleRect(rect)
                if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    KeyboardUtils.hideKeyboard(this)
                    focused.clearFocus()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
