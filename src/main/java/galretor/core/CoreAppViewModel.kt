/*
 * Application-aware ViewModel base that lazily creates one CompositeDisposable and disposes it
 * when the ViewModel is cleared, ending its subscriptions.
 */
package galretor.core

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import io.reactivex.disposables.CompositeDisposable

abstract class CoreAppViewModel(application: Application): AndroidViewModel(application), DisposableViewModel {

    override val compositeDisposable by lazy { CompositeDisposable() }

    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }
}
