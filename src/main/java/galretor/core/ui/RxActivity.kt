/*
 * Activity base that sends each lifecycle callback as an ActivityEvent through a BehaviorSubject,
 * so Rx streams can end at a chosen event or at the event that closes the current phase. Create,
 * start and resume are sent after the super call. Pause, stop and destroy are sent before it, so
 * bound streams end ahead of the platform teardown.
 */
package galretor.core.ui

import android.os.Bundle

import androidx.annotation.CallSuper
import androidx.fragment.app.FragmentActivity

import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.LifecycleTransformer
import com.trello.rxlifecycle3.RxLifecycle
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.RxLifecycleAndroid

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

abstract class RxActivity : FragmentActivity(), LifecycleProvider<ActivityEvent> {

    private val lifecycleSubject = BehaviorSubject.create<ActivityEvent>()

    /**
     * Holds the last event sent, and reads DESTROY until onCreate runs.
     */
    var lastEvent: ActivityEvent = ActivityEvent.DESTROY

    override fun lifecycle(): Observable<ActivityEvent> {
        // hide() lets callers subscribe and get the latest event replayed, but keeps them from
        // pushing events.
        return lifecycleSubject.hide()
    }

    override fun <T : Any> bindUntilEvent(event: ActivityEvent): LifecycleTransformer<T> {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event)
    }

    override fun <T : Any> bindToLifecycle(): LifecycleTransformer<T> {
        return RxLifecycleAndroid.bindActivity(lifecycleSubject)
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleSubject.onNext(ActivityEvent.CREATE)
        lastEvent = ActivityEvent.CREATE
    }

    @CallSuper
    override fun onStart() {
        super.onStart()

        lifecycleSubject.onNext(ActivityEvent.START)
        lastEvent = ActivityEvent.START
    }

    @CallSuper
    override fun onResume() {
        super.onResume()

        lifecycleSubject.onNext(ActivityEvent.RESUME)
        lastEvent = ActivityEvent.RESUME
    }

    @CallSuper
    override fun onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        lastEvent = ActivityEvent.PAUSE

        super.onPause()
    }

    @CallSuper
    override fun onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP)
        lastEvent = ActivityEvent.STOP
        super.onStop()
    }

    @CallSuper
    override fun onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY)
        lastEvent = ActivityEvent.DESTROY

        super.onDestroy()
    }
}
