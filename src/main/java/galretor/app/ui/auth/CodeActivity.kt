/*
 * Activity holding a position counter, an optional Runnable and a header height from asDp(24);
 * onCreate calls setup, whose body is empty.
 */
package galretor.app.ui.auth

import android.os.Bundle
import galretor.app.ui.BaseActivity
import galretor.core.extensions.asDp

class CodeActivity : BaseActivity() {

    var currentPosition = 0
    var indexCallback: Runnable? = null

    val codeHeaderHeight = asDp(24)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setup()
    }

    private fun setup() {

    }
}
