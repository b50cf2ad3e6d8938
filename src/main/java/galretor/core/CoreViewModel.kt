/*
 * ViewModel base holding a lazily created CompositeDisposable, which onCleared disposes before the
 * parent cleanup runs.
 */
package galretor.core

import androidx.lifecycle.ViewModel

import io.reactivex.disposables.CompositeDisposable

abstract class CoreViewModel: ViewModel(), DisposableViewModel {

    override val compositeDisposable by lazy { CompositeDisposable() }

    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }
}
