package galretor.core.extensions

import android.app.Activity

import androidx.fragment.app.Fragment

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the value for key from a Fragment's arguments or else an Activity's intent extras, with an
 * unchecked cast to T. A missing key yields null, and any other receiver throws
 * ClassCastException.
 */
internal class IntentDelegate<U, T>(private val key: String) : ReadOnlyProperty<U, T> {
    override fun getValue(thisRef: U, property: KProperty<*>): T {
        return if (thisRef is Fragment) {
            thisRef.arguments?.get(key)
        } else {
            (thisRef as Activity).intent?.extras?.get(key)
        } as T
    }
}
