/*
 * Copies text to the system clipboard as a plain-text clip labelled "text".
 */
package galretor.core.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipBoardUtils {

    fun putTextIntoClip(context: Context, text: String?) {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A null text is stored as an empty string, so the clip is always replaced.
        manager.setPrimaryClip(ClipData.newPlainText("text", text ?: ""))
    }
}
