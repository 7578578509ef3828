package com.miviren.synapse.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room row for routines. An id of 0 marks an unsaved routine, new routines start enabled, and
 * stepsRaw holds all steps in one string.
 */
@Entity(tableName = "routines")
data class RoutineEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val description: String,
    val triggerType: String,
    val triggerValue: String,
    val stepsRaw: String,
    val isEnabled: Boolean = true
)
