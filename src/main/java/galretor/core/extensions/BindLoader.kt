/*
 * Supplies a key-bound IntentDelegate whenever a property is declared with this loader.
 */
package galretor.core.extensions

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class BindLoader<U, T>(private val key: String) {

    /**
     * Runs once per delegated property; the property itself is ignored and only key matters.
     */
    operator fun provideDelegate(
            thisRef: U, prop: KProperty<*>): ReadOnlyProperty<U, T> = IntentDelegate(key)

}
