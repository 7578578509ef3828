/*
 * Room access to the memories table: observe all rows with the highest id first, insert one,
 * delete one by id, or clear the table.
 */
package com.miviren.synapse.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryDao {
    /**
     * The Flow emits the whole list again after changes to memories.
     */
    @Query("SELECT * FROM memories ORDER BY id DESC")
    fun getAllMemories(): Flow<List<MemoryItemEntity>>

    @Insert
    suspend fun insertMemory(memory: MemoryItemEntity): Long

    @Query("DELETE FROM memories WHERE id = :id")
    suspend fun deleteMemory(id: Long)

    @Query("DELETE FROM memories")
    suspend fun clearAllMemories()
}
