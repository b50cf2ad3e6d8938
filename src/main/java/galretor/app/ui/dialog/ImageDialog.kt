/*
 * Bottom sheet offering camera, gallery or cancel; show() stores the selection callback, and the
 * click handlers report 0 for camera or 1 for gallery before closing, while cancel just closes
 * without calling it.
 */
package galretor.app.ui.dialog

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentManager

import galretor.app.R
import galretor.core.ui.BaseBottomDialogFragment

import kotlinx.android.synthetic.main.dialog_image.*

import org.jetbrains.anko.onClick

class ImageDialog : BaseBottomDialogFragment() {
    /**
     * Receives 0 or 1, and as a lateinit it must be set by show() before any option is tapped.
     */
    lateinit var onSelect: (Int) -> Unit

    override val layoutRes: Int
        get() = R.layout.dialog_image

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        cameraTV.onClick {
            onSelect.invoke(0)
            dismiss()
        }
        galleryTV.onClick {
            onSelect.invoke(1)
            dismiss()
        }
        cancelTV.onClick {
            dismiss()
        }
    }

    fun show(
        manager: FragmentManager,
        onSelect: (Int) -> Unit
    ) {
        super.show(manager)
        this.onSelect = onSelect
    }
}
