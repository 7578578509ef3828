package com.miviren.synapse.journal

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per task event; timestamp defaults to construction time.
 */
@Entity(tableName = "journal_events")
data class JournalEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val taskId: String,
    val seqNo: Int,
    val eventType: String, // Type marker
    val payloadJson: String, // Polymorphic serialized payload
    val timestamp: Long = System.currentTimeMillis()
)
