/*
 * Immutable record of one task that moves forward by folding events. Each applyEvent call returns
 * a copy with the event added to the history. It also sets the state that event maps to, plus any
 * step or error the event carries.
 */
package com.miviren.synapse.core

data class TaskRecord(
    val taskId: String,
    val intent: UserIntent,
    val state: TaskState,
    val steps: List<ToolCall> = emptyList(),
    val budget: TaskBudget,
    val events: List<TaskEvent> = emptyList(),
    val lastError: String? = null
) {
    fun applyEvent(event: TaskEvent): TaskRecord {
        val newEvents = events + event
        // Planned adds its step, and Verified with ok false maps to REVERIFY. Failed and Cancelled
        // store their reason in lastError, while other events keep the earlier lastError. The new
        // state comes from the event alone and is not checked against the current one.
        return when (event) {
            is TaskEvent.Accepted -> copy(state = TaskState.ACCEPTED, events = newEvents)
            is TaskEvent.Planned -> copy(state = TaskState.PLANNED, steps = steps + event.step, events = newEvents)
            is TaskEvent.Validated -> copy(state = TaskState.VALIDATED, events = newEvents)
            is TaskEvent.Executed -> copy(state = TaskState.EXECUTED, events = newEvents)
            is TaskEvent.Observed -> copy(state = TaskState.OBSERVED, events = newEvents)
            is TaskEvent.Verified -> copy(
                state = if (event.ok) TaskState.VERIFIED else TaskState.REVERIFY,
                events = newEvents
            )
            is TaskEvent.Failed -> copy(state = TaskState.FAILED, events = newEvents, lastError = event.reason)
            is TaskEvent.Cancelled -> copy(state = TaskState.CANCELLED, events = newEvents, lastError = event.reason)
        }
    }
}
