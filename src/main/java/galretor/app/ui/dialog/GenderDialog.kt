/*
 * Bottom-sheet dialog that lets the user pick a gender and passes it to a callback given to show.
 * Each gender option invokes the callback and then dismisses; cancel only dismisses.
 */
package galretor.app.ui.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import galretor.app.R
import galretor.core.ui.BaseBottomDialogFragment

import org.jetbrains.anko.onClick

@SuppressLint("SetTextI18n", "ObsoleteSdkInt")
class GenderDialog : BaseBottomDialogFragment() {

    override val layoutRes: Int
        get() = R.layout.dialog_gender

    /**
     * Set by show before the view exists and invoked from the option click handlers.
     */
    lateinit var onSelect: (gender:Int)-> Unit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 0 = male, 1 = female
        requireView().findViewById<TextView>(R.id.maleTV).onClick {
            onSelect.invoke(0)
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.female).onClick {
            onSelect.invoke(1)
            dismiss()
        }
        // Closing through cancel never calls onSelect, so the caller gets no result in that case.
        requireView().findViewById<TextView>(R.id.cancelTV).onClick {
            dismiss()
        }
    }

    /**
     * Stores the callback after showing; it is only read once an option is tapped.
     */
    fun show(manager: FragmentManager, onSelect: (gender:Int) -> Unit) {
        super.show(manager)
        this.onSelect = onSelect
    }
}
