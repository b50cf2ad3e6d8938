package galretor.core.bus

import com.trello.rxlifecycle3.LifecycleProvider

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * An event bus: subscribers get the posted events of one class until their lifecycle ends.
 */
class RxBus {

    private val subject = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) = subject.onNext(event)

    /**
     * Ends at the given lifecycle event or, without one, at the provider's matching end event.
     */
    fun <T, E> toAutoLifecycleObservable(provider: LifecycleProvider<E>, eventClass: Class<T>, event: E? = null): Observable<T> {
        val events = subject.ofType(eventClass)
        return if (event == null) events.compose(provider.bindToLifecycle()) else events.compose(provider.bindUntilEvent(event))
    }

    companion object {
        @JvmStatic
        val defaultBus = RxBus()
    }
}
