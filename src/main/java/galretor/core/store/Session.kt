/*
 * Keeps at most one active user session in the companion and records its user in Prefs. A
 * SessionChangeEvent is posted on each real open or close, and each session gets its own Paper
 * book and FileIO, both named by its sessionKey.
 */
package galretor.core.store

import android.content.Context
import galretor.core.bus.RxBus
import galretor.core.bus.SessionChangeEvent
import galretor.core.extensions.md5Encode
import galretor.core.model.User
import io.paperdb.Book
import io.paperdb.Paper

class Session private constructor(
    val user: User,
    val sessionKey: String = user.id.md5Encode()!!
) {

    val db: Book by lazy { Paper.book("SESSION_BOOK_${sessionKey}") }
    val io: FileIO by lazy { FileIO(sessionKey) }

    private fun onClose(): Boolean {
        Prefs.currentUser = null
        return true
    }

    private fun onOpen() {
        Prefs.currentUser = user
    }

    companion object {


        var current: Session? = null

        fun open(user: User): Session {
            // Opening a user equal to the current one keeps the existing session and posts no
            // event.
            if (current?.user != user) {
                current = Session(user)
                current!!.onOpen()
                RxBus.defaultBus.post(SessionChangeEvent(true))
            }
            return current!!
        }

        fun close() {
            // Does nothing when no session is open, so no event is posted.
            current?.let {
                current!!.onClose()
                current = null
                RxBus.defaultBus.post(SessionChangeEvent(false))
            }
        }


        /**
         * Reopens the user saved in Prefs and returns true only when one was stored.
         */
        fun tryToAutoOpen(): Boolean {
            return Prefs.currentUser?.let {
                return@let open(it)
            } != null
        }
    }


}

val Context.session: Session? get() = Session.current
