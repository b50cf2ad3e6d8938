/*
 * Starts a screen for taking a photo and holds two state fields: currFlashState, which starts at
 * 2, and frontCameraMode, which starts false.
 */
package galretor.app.image

import android.content.Context
import android.content.Intent
import galretor.app.ui.BaseActivity

class TakePhotoActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, TakePhotoActivity::class.java))
        }
    }

    var currFlashState = 2
    var frontCameraMode = false
}
