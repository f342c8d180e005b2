/*
 * An app-wide event bus that gives every current subscriber each event sent after it subscribed.
 */
package im.lepu.babamu.util

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {
    private val _bus by lazy {
        // toSerialized() allows send to be called from several threads.
        PublishSubject.create<Any>().toSerialized()
    }

    fun send(event: Any) {
        _bus.onNext(event)
    }

    fun toObservable(): Observable<Any> = _bus
}
