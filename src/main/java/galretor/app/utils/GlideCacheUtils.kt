package galretor.app.utils

import java.io.File

/**
 * Clears cache folders.
 */
class GlideCacheUtils private constructor() {

    /**
     * Deletes everything under path, and the folder itself when deleteThisPath is true.
     */
    fun deleteFolderFile(path: String, deleteThisPath: Boolean) {
        val folder = File(path)
        folder.listFiles()?.forEach { it.deleteRecursively() }
        if (deleteThisPath) folder.delete()
    }

    companion object {
        private val instance = GlideCacheUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
