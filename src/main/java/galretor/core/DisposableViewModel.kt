/*
 * Contract for ViewModels that own a CompositeDisposable holding their subscriptions.
 */
package galretor.core

import io.reactivex.disposables.CompositeDisposable

//可丢弃的
interface DisposableViewModel {

    val compositeDisposable: CompositeDisposable
}
