package galretor.app.model

import galretor.app.image.entity.LocalMedia
import galretor.core.extensions.asDp

data class Image(
    val file:String?,
    val thumbSquare:String?,
    val thumbS:String?,
    val thumbM:String?,
    val thumbL:String?,
    val thumbO:String?
){
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    var video:Video?=null

    // Falls back to a default height when none has been measured yet
    var localDetailHeight :Int=0
        get() = if (field==0) 246.asDp() else field

    /**
     * Each read builds a new LocalMedia.
     */
    val localMedia :LocalMedia
        get()=LocalMedia("", 0L).also { media->
            media.image=this
        }

}
