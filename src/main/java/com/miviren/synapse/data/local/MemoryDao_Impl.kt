/*
 * Implements MemoryDao on a RoomDatabase. Inserts go through an adapter built in init, and deletes
 * prepare their own statement, each inside a write transaction. getAllMemories wraps its query in
 * createFlow registered on the memories table, so collectors get a freshly queried list whenever
 * that table is written.
 */
package com.miviren.synapse.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room's generated implementation of MemoryDao. Every write runs in its own transaction.
 */
@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
)
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMemoryItemEntity: EntityInsertAdapter<MemoryItemEntity>
  init {
    this.__db = __db
    // nullif(?, 0) lets SQLite assign the id when the entity still has the default 0.
    this.__insertAdapterOfMemoryItemEntity = object : EntityInsertAdapter<MemoryItemEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `memories` (`id`,`title`,`content`,`category`) VALUES (nullif(?, 0),?,?,?)"

      // Positions match the column list: id, title, content, category. All three text fields are
      // non-null and bound as text.
      protected override fun bind(statement: SQLiteStatement, entity: MemoryItemEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.content)
        statement.bindText(4, entity.category)
      }
    }
  }

  /**
   * Returns the id SQLite assigned, or the given id when it was nonzero. Reusing an existing id
   * aborts with an exception.
   */
  public override suspend fun insertMemory(memory: MemoryItemEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMemoryItemEntity.insertAndReturnId(_connection, memory)
  }

  public override fun getAllMemories(): Flow<List<MemoryItemEntity>> {
    val _sql: String = "SELECT * FROM memories ORDER BY id DESC"
    // The false flag keeps the query outside a transaction. The table array decides which writes
    // cause a new emission.
    return createFlow(__db, false, arrayOf("memories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        // An empty table emits an empty list rather than nothing.
        val _result: MutableList<MemoryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryItemEntity = MemoryItemEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfTitle),
            _stmt.getText(_columnIndexOfContent),
            _stmt.getText(_columnIndexOfCategory),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id that matches no row leaves the table unchanged.
   */
  public override suspend fun deleteMemory(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM memories WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row. An open getAllMemories flow then emits an empty list.
   */
  public override suspend fun clearAllMemories(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM memories"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
