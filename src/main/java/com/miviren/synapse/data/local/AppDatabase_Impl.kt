package com.miviren.synapse.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.lazy
import kotlin.reflect.KClass

/**
 * Room's generated implementation of AppDatabase; Room.databaseBuilder finds it by name. The
 * identity hash must change together with the schema (and the version in AppDatabase).
 */
@Suppress(
  "UNCHECKED_CAST",
  "DEPRECATION",
  "RedundantVisibilityModifier",
)
public class AppDatabase_Impl : AppDatabase() {
  private val _apiKeyDao: Lazy<ApiKeyDao> = lazy {
    ApiKeyDao_Impl(this)
  }

  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  private val _memoryDao: Lazy<MemoryDao> = lazy {
    MemoryDao_Impl(this)
  }

  private val _journalDao: Lazy<JournalDao> = lazy {
    JournalDao_Impl(this)
  }

  private val _routineDao: Lazy<RoutineDao> = lazy {
    RoutineDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
        "98142fe729ba7a6d5a3f616d7f36e715", "98142fe729ba7a6d5a3f616d7f36e715") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `api_key_configs` (`id` TEXT NOT NULL, `provider` TEXT NOT NULL, `nickname` TEXT NOT NULL, `apiKey` TEXT NOT NULL, `baseUrl` TEXT NOT NULL, `modelName` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `lastStatus` TEXT NOT NULL, `addedTimestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `lastMessage` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `isPinned` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` TEXT NOT NULL, `sender` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `actionType` TEXT, `actionTarget` TEXT, `actionPayload` TEXT, `executionStatus` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `category` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `journal_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` TEXT NOT NULL, `seqNo` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `routines` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `triggerType` TEXT NOT NULL, `triggerValue` TEXT NOT NULL, `stepsRaw` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '98142fe729ba7a6d5a3f616d7f36e715')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        for (_table in TABLES) {
          connection.execSQL("DROP TABLE IF EXISTS `$_table`")
        }
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      /**
       * Compares each table as found on disk with what its entity declares; a mismatch fails the
       * open instead of letting the DAOs read wrong columns.
       */
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _expected: Map<String, TableInfo> = mapOf(
          "com.miviren.synapse.data.local.ApiKeyConfigEntity" to _tableInfo("api_key_configs",
              _column("id", "TEXT", 1), _column("provider", "TEXT"), _column("nickname", "TEXT"),
              _column("apiKey", "TEXT"), _column("baseUrl", "TEXT"), _column("modelName", "TEXT"),
              _column("isActive", "INTEGER"), _column("lastStatus", "TEXT"),
              _column("addedTimestamp", "INTEGER")),
          "com.miviren.synapse.data.local.ConversationEntity" to _tableInfo("conversations",
              _column("id", "TEXT", 1), _column("title", "TEXT"), _column("lastMessage", "TEXT"),
              _column("updatedAt", "INTEGER"), _column("isPinned", "INTEGER")),
          "com.miviren.synapse.data.local.ChatMessageEntity" to _tableInfo("chat_messages",
              _column("id", "INTEGER", 1), _column("conversationId", "TEXT"), _column("sender", "TEXT"),
              _column("text", "TEXT"), _column("timestamp", "INTEGER"),
              _column("actionType", "TEXT", notNull = false), _column("actionTarget", "TEXT", notNull = false),
              _column("actionPayload", "TEXT", notNull = false),
              _column("executionStatus", "TEXT", notNull = false)),
          "com.miviren.synapse.data.local.MemoryItemEntity" to _tableInfo("memories",
              _column("id", "INTEGER", 1), _column("title", "TEXT"), _column("content", "TEXT"),
              _column("category", "TEXT")),
          "com.miviren.synapse.journal.JournalEventEntity" to _tableInfo("journal_events",
              _column("id", "INTEGER", 1), _column("taskId", "TEXT"), _column("seqNo", "INTEGER"),
              _column("eventType", "TEXT"), _column("payloadJson", "TEXT"), _column("timestamp", "INTEGER")),
          "com.miviren.synapse.data.local.RoutineEntity" to _tableInfo("routines",
              _column("id", "INTEGER", 1), _column("name", "TEXT"), _column("description", "TEXT"),
              _column("triggerType", "TEXT"), _column("triggerValue", "TEXT"), _column("stepsRaw", "TEXT"),
              _column("isEnabled", "INTEGER")),
        )
        for ((_entity, _info) in _expected) {
          val _existing: TableInfo = read(connection, _info.name)
          if (!_info.equals(_existing)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |${_info.name}($_entity).
                | Expected:
                |""".trimMargin() + _info + """
                |
                | Found:
                |""".trimMargin() + _existing)
          }
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  private fun _column(
    name: String,
    type: String,
    primaryKeyPosition: Int = 0,
    notNull: Boolean = true,
  ): TableInfo.Column = TableInfo.Column(name, type, notNull, primaryKeyPosition, null,
      TableInfo.CREATED_FROM_ENTITY)

  private fun _tableInfo(name: String, vararg columns: TableInfo.Column): TableInfo =
      TableInfo(name, columns.associateBy { it.name }, mutableSetOf<TableInfo.ForeignKey>(),
      mutableSetOf<TableInfo.Index>())

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, *TABLES)
  }

  public override fun clearAllTables() {
    super.performClear(false, *TABLES)
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ApiKeyDao::class, ApiKeyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryDao::class, MemoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(JournalDao::class, JournalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RoutineDao::class, RoutineDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun apiKeyDao(): ApiKeyDao = _apiKeyDao.value

  public override fun chatDao(): ChatDao = _chatDao.value

  public override fun memoryDao(): MemoryDao = _memoryDao.value

  public override fun journalDao(): JournalDao = _journalDao.value

  public override fun routineDao(): RoutineDao = _routineDao.value

  private companion object {
    val TABLES: Array<String> = arrayOf("api_key_configs", "conversations", "chat_messages",
        "memories", "journal_events", "routines")
  }
}
