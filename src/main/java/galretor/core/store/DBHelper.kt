/*
 * Exposes two shared Paper books as Context properties, each opened lazily once.
 */
package galretor.core.store

import android.content.Context
import io.paperdb.Book
import io.paperdb.Paper

private val dbDelegate: Lazy<Book> = lazy { Paper.book("GLOBAL_BOOK") }
/**
 * Every Context gets the same Book, because the delegate is a single top-level lazy.
 */
val Context.db: Book by dbDelegate

private val userDbDelegate: Lazy<Book> = lazy { Paper.book("GLOBAL_USER_BOOK") }
val Context.userDb: Book by userDbDelegate
