package galretor.core.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.trello.rxlifecycle3.components.support.RxDialogFragment

/**
 * Inflates the subclass's layout. show commits asynchronously, so a subclass may set its callbacks
 * right after calling super.show.
 */
abstract class BaseDialogFragment : RxDialogFragment() {

    abstract val layoutRes: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    fun show(manager: FragmentManager?) {
        manager ?: return
        show(manager, javaClass.simpleName)
    }
}
