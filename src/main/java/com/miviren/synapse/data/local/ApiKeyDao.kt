/*
 * Room access to the credential table: lists rows newest first as a Flow or a one-off list, reads
 * the active row, and writes, activates or deletes rows. To switch keys, call deactivateAllKeys
 * before setActiveKey, because setActiveKey only raises one flag.
 */
package com.miviren.synapse.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ApiKeyDao {
    @Query("SELECT * FROM api_key_configs ORDER BY addedTimestamp DESC")
    fun getAllKeys(): Flow<List<ApiKeyConfigEntity>>

    /**
     * If several rows are active, LIMIT 1 without ORDER BY returns any one of them.
     */
    @Query("SELECT * FROM api_key_configs WHERE isActive = 1 LIMIT 1")
    suspend fun getActiveKey(): ApiKeyConfigEntity?

    @Query("SELECT * FROM api_key_configs WHERE isActive = 1 LIMIT 1")
    fun observeActiveKey(): Flow<ApiKeyConfigEntity?>

    /**
     * REPLACE overwrites an existing row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertKey(key: ApiKeyConfigEntity)

    @Update
    suspend fun updateKey(key: ApiKeyConfigEntity)

    @Query("UPDATE api_key_configs SET isActive = 0")
    suspend fun deactivateAllKeys()

    /**
     * An unknown id matches no row, so nothing becomes active.
     */
    @Query("UPDATE api_key_configs SET isActive = 1 WHERE id = :id")
    suspend fun setActiveKey(id: String)

    @Query("DELETE FROM api_key_configs WHERE id = :id")
    suspend fun deleteKey(id: String)

    @Query("SELECT * FROM api_key_configs ORDER BY addedTimestamp DESC")
    suspend fun getAllKeysList(): List<ApiKeyConfigEntity>
}
