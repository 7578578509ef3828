/*
 * Implements JournalDao on a RoomDatabase. The insert goes through an adapter built once in init.
 * Each read or delete prepares its own SQL on the connection that performSuspending hands it,
 * binds taskId, steps through the rows and closes the statement in finally. Reads pass true/false
 * to performSuspending, so they run read-only outside a transaction. Writes pass false/true, so
 * each runs inside a write transaction.
 */
package com.miviren.synapse.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.miviren.synapse.journal.JournalEventEntity
import kotlin.reflect.KClass

/**
 * Room's generated implementation of JournalDao. Every write runs in its own transaction.
 */
@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
)
public class JournalDao_Impl(
  __db: RoomDatabase,
) : JournalDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfJournalEventEntity: EntityInsertAdapter<JournalEventEntity>
  /**
   * Both fields are assigned here, so every DAO method can rely on them.
   */
  init {
    this.__db = __db
    // nullif(?, 0) lets SQLite assign the id when the entity still has the default 0.
    this.__insertAdapterOfJournalEventEntity = object : EntityInsertAdapter<JournalEventEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `journal_events` (`id`,`taskId`,`seqNo`,`eventType`,`payloadJson`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Parameter positions follow the column list in createQuery, from id at 1 to timestamp at 6.
      // seqNo is widened from Int to Long for binding.
      protected override fun bind(statement: SQLiteStatement, entity: JournalEventEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.taskId)
        statement.bindLong(3, entity.seqNo.toLong())
        statement.bindText(4, entity.eventType)
        statement.bindText(5, entity.payloadJson)
        statement.bindLong(6, entity.timestamp)
      }
    }
  }

  /**
   * Returns the row id SQLite assigned. Under OR ABORT, a nonzero id that already exists makes the
   * statement fail with an exception instead of replacing the row.
   */
  public override suspend fun insertEvent(event: JournalEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfJournalEventEntity.insertAndReturnId(_connection, event)
  }

  public override suspend fun getEventsForTask(taskId: String): List<JournalEventEntity> {
    val _sql: String = "SELECT * FROM journal_events WHERE taskId = ? ORDER BY seqNo ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        // Columns are found by name, so the column order of SELECT * does not matter. A missing
        // column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfSeqNo: Int = getColumnIndexOrThrow(_stmt, "seqNo")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<JournalEventEntity> = mutableListOf()
        while (_stmt.step()) {
          // Arguments follow JournalEventEntity's constructor order. seqNo is read as a Long and
          // narrowed back to Int.
          val _item: JournalEventEntity = JournalEventEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfTaskId),
            _stmt.getLong(_columnIndexOfSeqNo).toInt(),
            _stmt.getText(_columnIndexOfEventType),
            _stmt.getText(_columnIndexOfPayloadJson),
            _stmt.getLong(_columnIndexOfTimestamp),
          )
          _result.add(_item)
        }
        // A taskId with no events yields an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllTaskIds(): List<String> {
    val _sql: String = "SELECT DISTINCT taskId FROM journal_events"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // taskId is the only selected column, hence index 0. No ORDER BY is given, so the order
          // of ids is whatever SQLite returns.
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A taskId that matches no rows deletes nothing and raises no error.
   */
  public override suspend fun deleteEventsForTask(taskId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM journal_events WHERE taskId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, taskId)
      // One step runs the DELETE, which produces no result rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Every column maps to Long, Int or String, so no converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
