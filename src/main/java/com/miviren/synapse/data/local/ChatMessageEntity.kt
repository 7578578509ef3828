package com.miviren.synapse.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * sender is "user", "synapse" or "system". executionStatus is null for plain replies and
 * "pending", "executed" or "cancelled" for messages that carry an action.
 */
@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: String,
    val sender: String,
    val text: String,
    val timestamp: Long,
    val actionType: String? = null,
    val actionTarget: String? = null,
    val actionPayload: String? = null,
    val executionStatus: String? = null
)
