/*
 * Builds folder paths under the external storage root, named after the app-name string resource.
 * The global folders are shared by every instance, while the data, cache and temp folders sit
 * beneath the instance's key, so each key gets its own set. Every getter creates its folder on
 * demand and returns its absolute path, so callers can use the result without checking that the
 * folder exists.
 */
package galretor.core.store

import android.os.Environment
import galretor.core.Core
import galretor.core.R
import java.io.File

class FileIO(val key: String) {

    /**
     * All path strings are built in the constructor, so Core.instance must already be available
     * when any FileIO is created.
     */
    private val GLOBAL = String.format("%s", Core.instance.getString(R.string.app_name_en))
    private val GLOBAL_DOWNLOAD = String.format("%s/download", Core.instance.getString(R.string.app_name_en))
    private val GLOBAL_IMAGE = String.format("%s/image", Core.instance.getString(R.string.app_name_en))
    private val GLOBAL_CACHE = String.format("%s/.cache", Core.instance.getString(R.string.app_name_en))
    /**
     * The key becomes one folder level, so key "ab" gives <app name>/ab/data under external
     * storage.
     */
    private val DATA = String.format("%s/%s/data", Core.instance.getString(R.string.app_name_en), key)
    private val CACHE = String.format("%s/%s/.cache", Core.instance.getString(R.string.app_name_en), key)
    private val TEMP = String.format("%s/%s/temp", Core.instance.getString(R.string.app_name_en), key)
    /**
     * Each getter checks for the folder on every access and calls mkdirs only when it is absent,
     * so repeated reads cost a filesystem check but do not recreate anything.
     */
    val globleDir: String
        get() {
            val file = File(Environment.getExternalStorageDirectory(), GLOBAL)
            if (!file.exists()) {
                file.mkdirs()
            }
            return file.absolutePath
        }

    val globleDownloadDir: String
        get() {
            val file = File(Environment.getExternalStorageDirectory(), GLOBAL_DOWNLOAD)
            if (!file.exists()) {
                file.mkdirs()
            }
            return file.absolutePath
        }

    val globleImageDir: String
        get() {
            val file = File(Environment.getExternalStorageDirectory(), GLOBAL_IMAGE)
            if (!file.exists()) {
                file.mkdirs()
            }
            return file.absolutePath
        }

    /**
     * The leading dot in the cache folder names hides them from most file listings.
     */
    val globleCacheDir: String
        get() {
            val file = File(Environment.getExternalStorageDirectory(), GLOBAL_CACHE)
            if (!file.exists()) {
                file.mkdirs()
            }
            return file.absolutePath
        }

    val dataDir: String
        get() {
            val file = File(Environment.getExternalStorageDirectory(), DATA)
            if (!file.exists()) {
                file.mkdirs()
            }
            return file.absolutePath
        }

    val cacheDir: String
        get() {
            val file = File(Environment.getExternalStorageDirectory(), CACHE)
            if (!file.exists()) {
                file.mkdirs()
            }
            return file.absolutePath
        }

    val tmpDir: String
        get() {
            val file = File(Environment.getExternalStorageDirectory(), TEMP)
            if (!file.exists()) {
                file.mkdirs()
            }
            return file.absolutePath
        }
}
