/*
 * Declares the Room database holding six entity tables at schema version 7 and hands out one
 * shared instance per process through getDatabase, which builds it lazily under a lock.
 */
package com.miviren.synapse.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.miviren.synapse.journal.JournalEventEntity

@Database(
    entities = [ApiKeyConfigEntity::class, ConversationEntity::class, ChatMessageEntity::class, MemoryItemEntity::class, JournalEventEntity::class, RoutineEntity::class],
    version = 7,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun apiKeyDao(): ApiKeyDao
    abstract fun chatDao(): ChatDao
    abstract fun memoryDao(): MemoryDao
    abstract fun journalDao(): JournalDao
    abstract fun routineDao(): RoutineDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Uses the application context so the shared instance does not keep a shorter-lived
         * context, such as an Activity, alive.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so two first callers share one instance.
                INSTANCE?.let { return it }
                // If the stored schema is older than version 7 and no migration is supplied, the
                // destructive fallback rebuilds the tables, losing their rows rather than failing
                // to open.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "synapse_ai_db"
                )
                .fallbackToDestructiveMigration(false)
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
