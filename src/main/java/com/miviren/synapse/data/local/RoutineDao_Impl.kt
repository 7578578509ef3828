/*
 * Implements RoutineDao on a RoomDatabase. Insert and update use adapters built once in init,
 * delete prepares its own statement, and each write runs in a transaction through
 * performSuspending. getAllRoutines wraps its query in createFlow tied to the routines table, so
 * collectors receive a new list after any write there. isEnabled is stored as the integer 1 or 0
 * and read back as true for any nonzero value.
 */
package com.miviren.synapse.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room's generated implementation of RoutineDao. Every write runs in its own transaction.
 */
@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
)
public class RoutineDao_Impl(
  __db: RoomDatabase,
) : RoutineDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRoutineEntity: EntityInsertAdapter<RoutineEntity>

  /**
   * Writes every column of the routine, matched by id.
   */
  private val __updateAdapterOfRoutineEntity: EntityDeleteOrUpdateAdapter<RoutineEntity>
  init {
    this.__db = __db
    // nullif(?, 0) lets SQLite assign the id when the entity still has the default 0.
    this.__insertAdapterOfRoutineEntity = object : EntityInsertAdapter<RoutineEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `routines` (`id`,`name`,`description`,`triggerType`,`triggerValue`,`stepsRaw`,`isEnabled`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RoutineEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.triggerType)
        statement.bindText(5, entity.triggerValue)
        statement.bindText(6, entity.stepsRaw)
        // SQLite has no boolean type, so true binds as 1 and false as 0.
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    // Sets all seven columns of the row whose id equals the entity's id. The id is bound twice,
    // once in SET and once in WHERE.
    this.__updateAdapterOfRoutineEntity = object : EntityDeleteOrUpdateAdapter<RoutineEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `routines` SET `id` = ?,`name` = ?,`description` = ?,`triggerType` = ?,`triggerValue` = ?,`stepsRaw` = ?,`isEnabled` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RoutineEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.triggerType)
        statement.bindText(5, entity.triggerValue)
        statement.bindText(6, entity.stepsRaw)
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // The eighth parameter is the WHERE key. Because SET id binds the same value, a row's id
        // never changes through this update.
        statement.bindLong(8, entity.id)
      }
    }
  }

  /**
   * Returns the new row id. A nonzero id already in the table aborts the insert with an exception.
   */
  public override suspend fun insertRoutine(routine: RoutineEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRoutineEntity.insertAndReturnId(_connection, routine)
  }

  /**
   * A routine whose id matches no row changes nothing and raises no error.
   */
  public override suspend fun updateRoutine(routine: RoutineEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfRoutineEntity.handle(_connection, routine)
  }

  public override fun getAllRoutines(): Flow<List<RoutineEntity>> {
    val _sql: String = "SELECT * FROM routines ORDER BY id ASC"
    // The query is re-run after writes to routines. The false flag keeps the read outside a
    // transaction.
    return createFlow(__db, false, arrayOf("routines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfTriggerType: Int = getColumnIndexOrThrow(_stmt, "triggerType")
        val _columnIndexOfTriggerValue: Int = getColumnIndexOrThrow(_stmt, "triggerValue")
        val _columnIndexOfStepsRaw: Int = getColumnIndexOrThrow(_stmt, "stepsRaw")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _result: MutableList<RoutineEntity> = mutableListOf()
        while (_stmt.step()) {
          // Arguments follow RoutineEntity's constructor order. For isEnabled, the stored 1 or 0
          // becomes true or false, and any nonzero value counts as true.
          val _item: RoutineEntity = RoutineEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfName),
            _stmt.getText(_columnIndexOfDescription),
            _stmt.getText(_columnIndexOfTriggerType),
            _stmt.getText(_columnIndexOfTriggerValue),
            _stmt.getText(_columnIndexOfStepsRaw),
            _stmt.getLong(_columnIndexOfIsEnabled).toInt() != 0,
          )
          _result.add(_item)
        }
        // An empty table emits an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an absent id changes nothing.
   */
  public override suspend fun deleteRoutine(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM routines WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The Boolean column is converted inline, so no converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
