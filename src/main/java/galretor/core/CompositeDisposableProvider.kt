/*
 * Lets an implementer hand out the CompositeDisposable that collects its subscriptions.
 */
package galretor.core

import io.reactivex.disposables.CompositeDisposable

interface CompositeDisposableProvider {
    fun getCompositeDisposable(): CompositeDisposable
}
