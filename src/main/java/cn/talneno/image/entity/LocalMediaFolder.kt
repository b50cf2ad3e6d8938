/*
 * Holds a named folder's media and splits it into videos and images, refiltered on every read.
 */
package cn.talneno.image.entity

import galretor.app.image.entity.LocalMedia

data class LocalMediaFolder(
  val name: String, val path: String, val medias: ArrayList<LocalMedia> = ArrayList()
) {
  val videos: List<LocalMedia>
    get() = medias.filter { it.isVideo }

  val images: List<LocalMedia>
    get() = medias.filter { !it.isVideo }
}
