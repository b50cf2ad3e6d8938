/*
 * A pair of nullable URLs: a cover image and its video.
 */
package galretor.app.model

data class Video(val coverUrl: String?, val videoUrl: String?)
