/*
 * Reads images and videos from MediaStore, newest first, and groups the files that still exist by
 * their parent directory. An aggregate folder is put in front of the list: it holds every item
 * sorted by modification time, with a blank entry first. loadMedia returns an Observable whose
 * query runs on subscription, under the asNet setup. Each run also replaces the shared folders
 * list on the singleton instance. preLoad subscribes only when read, write and camera permissions
 * are all granted, so it fills folders as a side effect.
 */
package galretor.app.image.model

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.Cursor
import android.provider.MediaStore
import cn.talneno.image.entity.LocalMediaFolder
import galretor.app.image.entity.LocalMedia
import galretor.core.Core
import galretor.core.extensions.asNet
import galretor.core.extensions.subscribeNext
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.io.File
import okhttp3.internal.closeQuietly

class LocalMediaLoader {

    /**
     * Cleared and refilled on each completed load, and empty until the first load has finished.
     */
    val folders: ArrayList<LocalMediaFolder> = arrayListOf()

    companion object {
        val instance: LocalMediaLoader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LocalMediaLoader() }
    }

    fun preLoad() {
        val app = Core.instance
        val pm = app.packageManager
        val readPermission = pm.checkPermission(READ_EXTERNAL_STORAGE, app.packageName)
        val writePermission = pm.checkPermission(WRITE_EXTERNAL_STORAGE, app.packageName)
        val cameraPermission = pm.checkPermission(CAMERA, app.packageName)
        if (readPermission == PERMISSION_GRANTED
                && writePermission == PERMISSION_GRANTED
                && cameraPermission == PERMISSION_GRANTED) {
            // The consumer is empty: subscribing only starts the query, and the result is kept
            // through folders.
            loadMedia().subscribeNext {

            }
        }
    }

    fun loadMedia(): Observable<ArrayList<LocalMediaFolder>> {

        // Declared outside create so that doAfterTerminate can close it, and reassigned by each
        // subscription.
        var cursor: Cursor? = null
        val observable = Observable.create(ObservableOnSubscribe<ArrayList<LocalMediaFolder>> {
            val images = MediaStore.Files.getContentUri("external")
            val columns = arrayOf(MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Video.VideoColumns.DURATION)

            val orderBy = MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
            val selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? or " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
            val selectionArgs = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            cursor = Core.instance.contentResolver.query(images,
                    columns,
                    selection,
                    selectionArgs,
                    orderBy)


            val tmp = cursor
            val files = arrayListOf<LocalMediaFolder>()
            // A null cursor skips the loop, so the result is then just the aggregate folder
            // holding the blank entry.
            while (tmp != null && !tmp.isClosed && tmp.moveToNext()) {
                val thumbPath = tmp.getString(tmp.getColumnIndex(MediaStore.Files.FileColumns.DATA))
                if (thumbPath.isNullOrEmpty()) {
                    continue
                } else if (!(thumbPath.endsWith(".jpg")
                                || thumbPath.endsWith(".jpeg")
                                || thumbPath.endsWith(".png")
                                || thumbPath.endsWith(".mp4"))) {
                    continue
                }
                val file = File(thumbPath)
                if (!file.exists()) {
                    continue
                }
                val folder = file.parentFile
                if (folder == null || !folder.exists()) {
                    continue
                }
                val folderPath = folder.absolutePath
                // Linear search per row: the first row seen from a directory creates its folder,
                // so folders appear in the order of their newest DATE_ADDED item.
                val localFolder = files.find { it.path == folderPath } ?: let {
                    val namedFolder = LocalMediaFolder(folder.name, folderPath)
                    files.add(namedFolder)
                    namedFolder
                }
                // The timestamp comes from the file's modification time, not from the DATE_ADDED
                // column used to order the query.
                localFolder.medias.add(LocalMedia(file.absolutePath, file.lastModified()))
            }
            val totalFolder = LocalMediaFolder("全部", "")
            for (localMediaFolder in files) {
                totalFolder.medias.addAll(localMediaFolder.medias)
            }
            if (totalFolder.medias.size > 1) {
                // Only the aggregate is re-sorted, by lastModified; each directory folder keeps
                // the DATE_ADDED order from the query.
                totalFolder.medias.sortByDescending { media -> media.lastUpdateAt }
            }
            // The blank entry is inserted after sorting, so it always stays at index 0 of the
            // aggregate.
            totalFolder.medias.add(0, LocalMedia())
            files.add(0, totalFolder)

            folders.clear()
            folders.addAll(files)
            it.onNext(files)
            it.onComplete()
        })
        // The cursor is closed once the stream completes or errors.
        return observable.asNet().doAfterTerminate {
            cursor?.closeQuietly()
        }
    }

}
