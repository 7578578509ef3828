package com.miviren.synapse.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room row for memories. An id of 0 marks an unsaved item, and category defaults to personal.
 */
@Entity(tableName = "memories")
data class MemoryItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val content: String,
    val category: String = "personal"
)
