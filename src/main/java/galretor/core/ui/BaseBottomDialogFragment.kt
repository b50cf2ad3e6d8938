/*
 * Base for dialogs shown as a full-width sheet pinned to the bottom of the screen, with subclasses
 * supplying the layout through layoutRes. The overlay flag picks one of two dialog styles in
 * onCreate, so it must be set before that call. onStart sizes and places the window each time the
 * dialog starts.
 */
package galretor.core.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment

import galretor.core.R

abstract class BaseBottomDialogFragment(var overlay: Boolean = false) : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NORMAL, if (overlay) R.style.BottomDialogOverlay else R.style.BottomDialog)
    }

    @get:LayoutRes
    abstract override val layoutRes: Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        dialog!!.apply {
            setCanceledOnTouchOutside(true)
            window!!.apply {
                setGravity(Gravity.BOTTOM)
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
    }
}
