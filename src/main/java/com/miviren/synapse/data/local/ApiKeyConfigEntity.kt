/*
 * Room table row for one provider credential, keyed by a string id the caller supplies.
 */
package com.miviren.synapse.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * addedTimestamp is set when the object is built, and copy() keeps it.
 */
@Entity(tableName = "api_key_configs")
data class ApiKeyConfigEntity(
    @PrimaryKey val id: String,
    val provider: String,
    val nickname: String,
    val apiKey: String,
    val baseUrl: String,
    val modelName: String,
    val isActive: Boolean = false,
    val lastStatus: String = "Untested",
    val addedTimestamp: Long = System.currentTimeMillis()
)
