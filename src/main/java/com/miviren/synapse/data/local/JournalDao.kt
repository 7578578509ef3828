/*
 * Room queries over journal_events grouped by taskId: append one event, read one task's events in
 * sequence, list the task ids, and delete one task's events.
 */
package com.miviren.synapse.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.miviren.synapse.journal.JournalEventEntity

@Dao
interface JournalDao {
    @Insert
    suspend fun insertEvent(event: JournalEventEntity): Long

    /**
     * Events that share a seqNo come back in id order.
     */
    @Query("SELECT * FROM journal_events WHERE taskId = :taskId ORDER BY seqNo ASC, id ASC")
    suspend fun getEventsForTask(taskId: String): List<JournalEventEntity>

    @Query("SELECT DISTINCT taskId FROM journal_events")
    suspend fun getAllTaskIds(): List<String>

    @Query("DELETE FROM journal_events WHERE taskId = :taskId")
    suspend fun deleteEventsForTask(taskId: String)
}
