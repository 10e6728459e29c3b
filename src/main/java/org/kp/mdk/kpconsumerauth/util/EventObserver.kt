package org.kp.mdk.kpconsumerauth.util

import androidx.lifecycle.Observer

/**
 * An [Observer] for [Event]s, simplifying the pattern of checking if the [Event]'s content has
 * already been handled.
 *
 * [onEventUnhandledContent] is \_only\_ called if the [Event]'s contents has not been handled.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {

    /**
     * Null events and events already handled are skipped, so a re-observed LiveData does not
     * replay the action.
     */
    override fun onChanged(event: Event<T>) {
        event?.getContentIfNotHandled()?.run {
            onEventUnhandledContent(this)
        }
    }
}
