// Stand-in for NetEase Qiyu's SDK events (com.qiyukf.unicorn.api.event), which no registry here
// serves: only the types this app uses. No event fires here, as there is no chat service.
package com.qiyukf.unicorn.api.event

import android.content.Context

/** Answers an event: the handler calls onProcessEventSuccess with the entry it settled. */
interface EventCallback<T> {
    fun onProcessEventSuccess(entry: T)
}

/** Handles one event of type T. */
fun interface UnicornEventBase<T> {
    fun onEvent(entry: T, context: Context, callback: EventCallback<T>)
}

/** Gives the handler for an event code, or null to leave the event to the SDK. */
fun interface EventProcessFactory {
    fun eventOf(eventCode: Int): UnicornEventBase<*>?
}

class SDKEvents {
    var eventProcessFactory: EventProcessFactory? = null
}
