@file:JvmName("SessionKt")

package galretor.core.store

import android.content.Context

/**
 * The receiver is ignored, so every Context sees the same, possibly null, session.
 */
val Context.session: Session? get() = Session.current
