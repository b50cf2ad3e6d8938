/*
 * Lets Kotlin callers give the event type as a type argument, as in onRXEvent<MainTabEvent> { },
 * passing its Class to the onRXEvent overload that takes one.
 */
package galretor.core.extensions

import com.trello.rxlifecycle3.components.support.RxFragment

import galretor.core.ui.RxActivity

inline fun <reified T> RxActivity.onRXEvent(noinline callback: (T) -> Unit) = onRXEvent(T::class.java, callback)

inline fun <reified T> RxFragment.onRXEvent(noinline callback: (T) -> Unit) = onRXEvent(T::class.java, callback)
