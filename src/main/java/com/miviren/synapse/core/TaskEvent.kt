/*
 * Models a task's lifecycle as a closed set of eight data-class events that all carry a task id
 * and a sequence number, so a when over TaskEvent needs no else branch.
 */
package com.miviren.synapse.core

/**
 * TaskEvent: An immutable, sequence-numbered event in a task's lifecycle.
 */
sealed interface TaskEvent {
    /**
     * Every variant overrides both, so events can be grouped or ordered without matching the
     * concrete type.
     */
    val taskId: String
    val seqNo: Int

    data class Accepted(
        override val taskId: String,
        override val seqNo: Int,
        val intent: UserIntent,
        val budget: TaskBudget,
    ) : TaskEvent

    data class Observed(
        override val taskId: String,
        override val seqNo: Int,
        val snapshotDigest: String,
    ) : TaskEvent

    data class Planned(
        override val taskId: String,
        override val seqNo: Int,
        val step: ToolCall,
    ) : TaskEvent

    /**
     * Same fields as Planned, but data-class equality also checks the class, so the two never
     * compare equal.
     */
    data class Validated(
        override val taskId: String,
        override val seqNo: Int,
        val step: ToolCall,
    ) : TaskEvent

    data class Executed(
        override val taskId: String,
        override val seqNo: Int,
        val evidence: Evidence,
    ) : TaskEvent

    data class Verified(
        override val taskId: String,
        override val seqNo: Int,
        val ok: Boolean,
    ) : TaskEvent

    data class Cancelled(
        override val taskId: String,
        override val seqNo: Int,
        val reason: String,
    ) : TaskEvent

    data class Failed(
        override val taskId: String,
        override val seqNo: Int,
        val reason: String,
    ) : TaskEvent
}
