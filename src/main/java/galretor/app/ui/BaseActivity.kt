/*
 * App-level base activity that adds nothing to the core BaseActivity.
 */
package galretor.app.ui

import android.os.Bundle

open class BaseActivity : galretor.core.ui.BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
