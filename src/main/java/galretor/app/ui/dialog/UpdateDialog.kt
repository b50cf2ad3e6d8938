/*
 * Presents an update prompt, filled from a Version, that cannot be cancelled. The cancel button
 * and its divider both take their visibility from forceUpdate through the same extension, so they
 * hide or show together. Each button dismisses the dialog before calling onAction, with 0 for
 * cancel and 1 for confirm.
 */
package galretor.app.ui.dialog

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import galretor.app.R
import galretor.app.model.Version
import galretor.core.extensions.toVisibilityReverse
import galretor.core.ui.BaseDialogFragment
import kotlinx.android.synthetic.main.dialog_update.view.*
import org.jetbrains.anko.onClick

open class UpdateDialog : BaseDialogFragment() {

    override val layoutRes = R.layout.dialog_update

    override fun onStart() {
        super.onStart()
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
    }

    /**
     * Both lateinit properties must be assigned before onViewCreated reads them, or access throws
     * UninitializedPropertyAccessException; show assigns them.
     */
    lateinit var version: Version
    lateinit var onAction: (index: Int) -> Unit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().titleTV.text = version.title
        // For example, a versionName of "2.3.1" is shown as "v2.3.1".
        requireView().versionTV.text = "v" + version.versionName
        requireView().contentTV.text = version.description
        requireView().cancelTV.visibility = version.forceUpdate.toVisibilityReverse()

        requireView().actionDivider.visibility = version.forceUpdate.toVisibilityReverse()
        requireView().cancelTV.onClick {
            dismiss()
            onAction(0)
        }
        requireView().confirmTV.onClick {
            dismiss()
            onAction(1)
        }
    }

    fun show(manager: FragmentManager?, version: Version, onAction: (index: Int) -> Unit) {
        super.show(manager)
        this.version = version
        this.onAction = onAction
    }
}
