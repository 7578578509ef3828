/*
 * Room row for the conversations table, keyed by a caller-chosen string id, unpinned by default.
 */
package com.miviren.synapse.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val title: String,
    val lastMessage: String,
    val updatedAt: Long,
    val isPinned: Boolean = false
)
