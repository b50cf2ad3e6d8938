package galretor.app.image.entity

import galretor.app.model.Image

/**
 * An image or video on the device; a null path is the camera tile of the picker.
 */
data class LocalMedia(val path: String? = null, val lastUpdateAt: Long = 0L) {

    var image: Image? = null

    var isChecked: Boolean = false

    val isVideo: Boolean
        get() = path?.endsWith(".mp4", true) == true
}
