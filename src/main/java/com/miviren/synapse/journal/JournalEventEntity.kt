package com.miviren.synapse.journal

/**
 * One row per task event; timestamp defaults to construction time.
 */
data class JournalEventEntity(
    val id: Long = 0,
    val taskId: String,
    val seqNo: Int,
    val eventType: String, // Type marker
    val payloadJson: String, // Polymorphic serialized payload
    val timestamp: Long = System.currentTimeMillis()
)
