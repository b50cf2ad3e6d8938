/*
 * Reads a Context's session, from Kotlin as an extension or from Java as getSessionOf(context);
 * null when there is none.
 */
package galretor.core.store

import android.content.Context

fun Context.getSession(): Session? = session

@JvmName("getSessionOf")
fun getSession(context: Context): Session? = context.session
