/*
 * Extension functions that link RxJava Observables to Android screens. They cover thread
 * shortcuts, a transformer that drives a StatefulLayout and a SmartRefreshLayout from subscribe,
 * item, error and terminate events, a HUD wrapper and error toasts. Other helpers tie
 * subscriptions to a view model's composite disposable or to an activity or fragment lifecycle.
 * The bus and text-change helpers subscribe at once through subscribeNext, which prints errors
 * instead of letting them reach RxJava's global handler. The permission helper builds a list of
 * Dexter listeners and hands them over as one composite.
 */
package galretor.core.extensions

import android.app.Activity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText

import androidx.fragment.app.FragmentActivity

import com.gturedi.views.StatefulLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.components.support.RxDialogFragment
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import galretor.core.Core
import galretor.core.DisposableViewModel
import galretor.core.R
import galretor.core.bus.RxBus
import galretor.core.ui.RxActivity
import galretor.core.widget.SimpleHUD
import galretor.core.widget.SimpleToast

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * - loading/error状态显示
 * - error状态，自定义按钮点击重试回调
 * - refresh/loadmroe状态控制
 */
fun <T> Observable<T>.with(
        statefulLayout: StatefulLayout? = null,
        refreshLayout: SmartRefreshLayout? = null,
        enableStatefulLayout: Boolean = true,
        reloadCallback: (View) -> Unit): Observable<T> {

    return compose {
        // compose applies this block once, when with() is called, so everything before the chain
        // is built per call and not per subscription; empty animations make state switches
        // instant.
        statefulLayout?.setInAnimation(AnimationUtils.loadAnimation(Core.instance, R.anim.empty))
        statefulLayout?.setOutAnimation(AnimationUtils.loadAnimation(Core.instance, R.anim.empty))

        // Worked case: enableStatefulLayout true, layout present and no refresh running gives
        // true. If a pull-to-refresh is already running at build time, the layout is left alone,
        // so the refresh does not flash the loading view.
        val enableState = enableStatefulLayout && statefulLayout != null && refreshLayout?.isRefreshing != true

        // Shared by every subscription to the returned observable. It is set only after the first
        // item and cleared by an error, so a stream that completes empty or fails counts as
        // failure: no showContent and finishRefresh(false).
        var isSuccess = false

        it.doOnSubscribe {
            // Loading is shown at subscribe time, before any upstream work starts.
            if (enableState) statefulLayout?.showLoading(Core.instance.getString(R.string.loading))
        }
                ?.subscribeOn(AndroidSchedulers.mainThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnError {
                    isSuccess = false
                    // Every error replaces the content with an error view; the retry button passes
                    // the clicked View to reloadCallback.
                    if (enableState) statefulLayout?.showError(it.getFriendlyErrorMessage(), View.OnClickListener { reloadCallback(it) })
                    // A refresh in progress when the error arrives also gets a toast, whether or
                    // not the stateful layout is enabled.
                    if (refreshLayout?.isRefreshing == true) SimpleToast.show(it.getFriendlyErrorMessage())
                }
                ?.doAfterNext { isSuccess = true }
                ?.doOnTerminate {
                    // doOnTerminate fires on completion or error, before downstream is told, but
                    // not on disposal, so a disposed stream leaves loading or refresh indicators
                    // as they were.
                    if (enableState && isSuccess) statefulLayout?.showContent()
                    refreshLayout?.let {
                        // Each indicator is closed only if it is active, with the success flag
                        // deciding its finished state.
                        if (it.isRefreshing) it.finishRefresh(isSuccess)
                        if (it.isLoading) it.finishLoadMore(isSuccess)
                    }
                }
    }
}

/**
 * - 统一的弹出loading窗口
 */
fun <T> Observable<T>.withLoading(activity: FragmentActivity, enable: Boolean = true, message: String = resString(R.string.loading)): Observable<T> {

    // The HUD is shown on subscribe only when enable is true, but dismiss runs on every
    // termination.
    return compose {
        it.doOnSubscribe {
            if (enable) SimpleHUD.show(activity)
        }?.subscribeOn(AndroidSchedulers.mainThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnTerminate { SimpleHUD.dismiss() }
    }
}

/**
 * Switching to the main thread lets the toast be shown safely; the error still continues
 * downstream.
 */
fun <T> Observable<T>.toastOnError(): Observable<T> =
        compose { it.observeOn(AndroidSchedulers.mainThread()).doOnError { SimpleToast.show(it.getFriendlyErrorMessage()) } }

/**
 * Completion is ignored and errors only print their stack trace.
 */
fun <T> Observable<T>.subscribeNext(onNext: (T) -> Unit): Disposable {
    return subscribe(
            { onNext(it) },
            { it.printStackTrace() }
    )
}

/**
 * These three move where subscription and upstream work happen; the observeOn trio below moves
 * where items are delivered.
 */
fun <T> Observable<T>.subscribeOnUi(): Observable<T> {
    return subscribeOn(AndroidSchedulers.mainThread())
}

fun <T> Observable<T>.subscribeOnIo(): Observable<T> {
    return subscribeOn(Schedulers.io())
}

fun <T> Observable<T>.subscribeOnComputation(): Observable<T> {
    return subscribeOn(Schedulers.computation())
}

fun <T> Observable<T>.ui(): Observable<T> {
    return observeOn(AndroidSchedulers.mainThread())
}

fun <T> Observable<T>.io(): Observable<T> {
    return observeOn(Schedulers.io())
}

fun <T> Observable<T>.computation(): Observable<T> {
    return observeOn(Schedulers.computation())
}


/**
 * Upstream runs on io and results come back on main; the out variance lets an Observable of a
 * subtype be returned as Observable<T>.
 */
fun <T> Observable<out T>.asNet(): Observable<T> {
    return compose {
        it?.let {
            it.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }
}

/**
 * - 将订阅添加到ViewModel的compositeDisposable中
 */
fun <T> Observable<T>.bind(disposableViewModel: DisposableViewModel): Observable<T> {
    // Each subscription's Disposable is added as it starts, so clearing the view model's composite
    // disposes every bound stream.
    return this.doOnSubscribe { disposableViewModel.compositeDisposable.add(it) }
}

fun <T> RxActivity.onRXEvent(eventClass: Class<T>, callback: (T) -> Unit) {
    RxBus.defaultBus
            .toAutoLifecycleObservable(this, eventClass, ActivityEvent.DESTROY)
            .subscribeNext {
                // Posting to the UI thread keeps the callback on main whatever thread the bus
                // emits on.
                runOnUiThread {
                    callback(it)
                }
            }
}

fun <T> RxFragment.onRXEvent(eventClass: Class<T>, callback: (T) -> Unit) {
    // Fragments end at DESTROY_VIEW; a null activity after detachment skips the callback, and
    // exceptions thrown by it are caught and printed.
    RxBus.defaultBus
            .toAutoLifecycleObservable(this, eventClass, FragmentEvent.DESTROY_VIEW)
            .ui()
            .subscribeNext {

                try {
                    activity?.runOnUiThread {
                        callback(it)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
}

fun <T> RxDialogFragment.onRXEvent(eventClass: Class<T>, callback: (T) -> Unit) {
    // Same flow as the RxFragment version above.
    RxBus.defaultBus
            .toAutoLifecycleObservable(this, eventClass, FragmentEvent.DESTROY_VIEW)
            .ui()
            .subscribeNext {

                try {
                    activity?.runOnUiThread {
                        callback(it)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
}

fun RxFragment.onRXTextChanged(edit: EditText, callback: (String) -> Unit) {
    // RxBinding emits the current text on subscribe, so the callback runs once at once and then
    // after each edit until the lifecycle ends the stream.
    RxTextView.afterTextChangeEvents(edit)
            .bindToLifecycle(this)
            .subscribeNext { callback("${it.editable()}") }
}

fun RxDialogFragment.onRXTextChanged(edit: EditText, callback: (String) -> Unit) {
    RxTextView.afterTextChangeEvents(edit)
            .bindToLifecycle(this)
            .subscribeNext { callback("${it.editable()}") }
}

fun RxActivity.onRXTextChanged(edit: EditText, callback: (String) -> Unit) {
    RxTextView.afterTextChangeEvents(edit)
            .bindToLifecycle(this)
            .subscribeNext { callback("${it.editable()}") }
}

fun Activity?.requestPermissionsWithCallback(permissions: Collection<String>, withPrompt: Boolean = true, root: View? = null, callback: (Boolean) -> Unit) {

    // A null activity returns at once and the callback is never invoked.
    if (this == null) return

    val listeners = arrayListOf<MultiplePermissionsListener>()

    listeners.add(object : MultiplePermissionsListener {
        override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
            // Continuing lets the system dialog appear without any custom rationale screen.
            token?.continuePermissionRequest()
        }

        override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
            // The callback gets true only when every requested permission was granted; a null
            // report throws.
            if (report!!.areAllPermissionsGranted()) {
                callback(true)
            } else {
                callback(false)
            }
        }

    })

    if (withPrompt) {
        // Without an explicit root the snackbar is attached to the window's decor view.
        val promptRoot = root ?: this.window.decorView

        // This listener adds a snackbar with a settings button when any permission is denied.
        listeners.add(SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
                .with(promptRoot, R.string.permission_deny)
                .withOpenSettingsButton(R.string.setting)
                .build())
    }

    // The composite forwards each event to the listeners in list order; the empty error listener
    // discards errors Dexter reports.
    Dexter
            .withActivity(this)
            .withPermissions(permissions)
            .withListener(CompositeMultiplePermissionsListener(listeners))
            .withErrorListener { }
            .check()

}
