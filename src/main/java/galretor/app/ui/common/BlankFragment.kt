/*
 * Provides an empty BaseFragment, created through the newInstance() factory.
 */
package galretor.app.ui.common

import galretor.core.ui.BaseFragment

/**
 * 空白 Fragment
 *
 */
class BlankFragment : BaseFragment() {

    companion object {
        fun newInstance() = BlankFragment()
    }
}
