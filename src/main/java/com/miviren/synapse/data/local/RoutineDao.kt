/*
 * Room access to routines: observe all rows in id order, insert one, update a whole row by id, and
 * delete by id.
 */
package com.miviren.synapse.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RoutineDao {
    @Query("SELECT * FROM routines ORDER BY id ASC")
    fun getAllRoutines(): Flow<List<RoutineEntity>>

    @Insert
    suspend fun insertRoutine(routine: RoutineEntity): Long

    /**
     * Matches on the entity's id. An id with no row updates nothing.
     */
    @Update
    suspend fun updateRoutine(routine: RoutineEntity)

    @Query("DELETE FROM routines WHERE id = :id")
    suspend fun deleteRoutine(id: Long)
}
