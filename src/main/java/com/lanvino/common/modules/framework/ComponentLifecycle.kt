package com.lanvino.common.modules.framework

import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.ConcurrentHashMap

/**
 * Where the big components (the application, the controller, the service) report their lifecycle.
 * A component is an id; its states: 1 creating, 2 a creation step done, 3 created, 4 destroying,
 * 5 a destruction step done, 6 destroyed (0: nothing reported yet).
 */
object ComponentLifecycle {

    private const val TAG = "ComponentLifecycle"

    private val STATE_NAMES = arrayOf("NONE", "CREATING", "CREATING_STEP", "CREATED", "DESTROYING", "DESTROYING_STEP", "DESTROYED")

    data class Event(val component: Int, val state: Int, val stepsDone: Int = 0, val totalSteps: Int = 0)

    private val lastEvents = ConcurrentHashMap<Int, Event>()
    private val events = PublishSubject.create<Event>().toSerialized()

    @JvmStatic
    fun stateName(state: Int): String = STATE_NAMES.getOrNull(state) ?: "UNKNOWN($state)"

    fun publishComponentState(component: Int, state: Int) {
        publish(Event(component, state))
    }

    fun publishComponentStep(component: Int, state: Int, stepsDone: Int, totalSteps: Int) {
        publish(Event(component, state, stepsDone, totalSteps))
    }

    private fun publish(event: Event) {
        Log.d(TAG, "component ${event.component}: ${stateName(event.state)} ${event.stepsDone}/${event.totalSteps}")
        lastEvents[event.component] = event
        events.onNext(event)
    }

    fun getLastState(component: Int): Int = lastEvents[component]?.state ?: 0

    /**
     * The component's last event, if any, then each new one.
     */
    fun track(component: Int): Observable<Event> = Observable.defer {
        val last = lastEvents[component]
        val next = events.filter { it.component == component }
        if (last == null) next else next.startWith(last)
    }

    /** Forgets every state, as at process start. */
    fun clearAll() {
        lastEvents.clear()
    }
}
