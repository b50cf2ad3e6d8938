/*
 * Uploads a file as an OkHttp request body and reports progress while it is written. The declared
 * length is the file size, and writeTo streams the file into the sink in fixed-size chunks. After
 * each chunk is read, the callback gets a whole percentage from 0 to 100.
 */
package galretor.core.widget

import java.io.File
import java.io.FileInputStream
import kotlin.math.min
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class ProgressRequestBody(
    val file: File,
    val callback: (Int) -> Unit,
    val contentType: String = "multipart/form-data"
) : RequestBody() {

    companion object {
        /**
         * Number of bytes read from the file per step of the copy loop.
         */
        const val DEFAULT_BUFFER_SIZE = 2048
    }

    override fun contentType(): MediaType? {
        return contentType.toMediaTypeOrNull()
    }

    override fun contentLength(): Long {
        return file.length()
    }

    override fun writeTo(sink: BufferedSink) {
        val length = contentLength()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val input = FileInputStream(file)
        input.use {
            var uploaded = 0
            var read: Int = it.read(buffer)
            while (read != -1) {
                uploaded += read

                // The callback runs before the chunk is written. For a 10000-byte file, the first
                // 2048 bytes give 20. min keeps the value at 100 if the file grows while it is
                // sent.
                callback(min(100, (uploaded.toFloat() / length * 100).toInt()))

                sink.write(buffer, 0, read)
                read = it.read(buffer)
            }
        }
    }

}
