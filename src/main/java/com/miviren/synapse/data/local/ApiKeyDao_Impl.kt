/*
 * Stores and reads API key configuration rows in the api_key_configs table of a Room database,
 * mapping each row to ApiKeyConfigEntity column by column. Writes run through performSuspending on
 * a writable connection inside a transaction, using either the two statement adapters built once
 * in init or inline SQL for the active flag and deletion. One-shot reads use a read-only
 * connection. getAllKeys and observeActiveKey instead return flows that Room re-queries when the
 * table changes, so a write made here reaches observers without further calls. The isActive
 * boolean is held as an integer, 1 or 0.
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

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
)
/**
 * Implements ApiKeyDao against the RoomDatabase passed in; each method borrows a connection from
 * it for the length of one call rather than holding one.
 */
public class ApiKeyDao_Impl(
  __db: RoomDatabase,
) : ApiKeyDao {
  private val __db: RoomDatabase

  /**
   * Its SQL replaces on conflict, so inserting a key whose row clashes on a unique or primary key
   * removes the old row and writes the new one instead of failing.
   */
  private val __insertAdapterOfApiKeyConfigEntity: EntityInsertAdapter<ApiKeyConfigEntity>

  /**
   * Rewrites every column of the row whose id matches the entity's id; OR ABORT makes a constraint
   * violation fail the statement and undo its change.
   */
  private val __updateAdapterOfApiKeyConfigEntity: EntityDeleteOrUpdateAdapter<ApiKeyConfigEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfApiKeyConfigEntity = object : EntityInsertAdapter<ApiKeyConfigEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `api_key_configs` (`id`,`provider`,`nickname`,`apiKey`,`baseUrl`,`modelName`,`isActive`,`lastStatus`,`addedTimestamp`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ApiKeyConfigEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.provider)
        statement.bindText(3, entity.nickname)
        statement.bindText(4, entity.apiKey)
        statement.bindText(5, entity.baseUrl)
        statement.bindText(6, entity.modelName)
        // SQLite has no boolean type, so the flag is stored as an integer: true binds 1, false
        // binds 0.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.lastStatus)
        statement.bindLong(9, entity.addedTimestamp)
      }
    }
    this.__updateAdapterOfApiKeyConfigEntity = object :
        EntityDeleteOrUpdateAdapter<ApiKeyConfigEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `api_key_configs` SET `id` = ?,`provider` = ?,`nickname` = ?,`apiKey` = ?,`baseUrl` = ?,`modelName` = ?,`isActive` = ?,`lastStatus` = ?,`addedTimestamp` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ApiKeyConfigEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.provider)
        statement.bindText(3, entity.nickname)
        statement.bindText(4, entity.apiKey)
        statement.bindText(5, entity.baseUrl)
        statement.bindText(6, entity.modelName)
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.lastStatus)
        statement.bindLong(9, entity.addedTimestamp)
        // Parameter 10 fills the WHERE clause with the same id as parameter 1, so the row is found
        // by the entity's own id; an entity whose id is not in the table changes no rows and
        // raises no error.
        statement.bindText(10, entity.id)
      }
    }
  }

  /**
   * Calling this twice with the same id leaves one row holding the second call's values, because
   * of the replace rule in the insert adapter.
   */
  public override suspend fun insertKey(key: ApiKeyConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfApiKeyConfigEntity.insert(_connection, key)
  }

  /**
   * The count of changed rows that handle reports is dropped, so callers cannot tell a matched
   * update from one that found no row.
   */
  public override suspend fun updateKey(key: ApiKeyConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfApiKeyConfigEntity.handle(_connection, key)
  }

  /**
   * Newest first: rows are sorted by addedTimestamp descending, so a key added at 2000 comes
   * before one added at 1000.
   */
  public override fun getAllKeys(): Flow<List<ApiKeyConfigEntity>> {
    val _sql: String = "SELECT * FROM api_key_configs ORDER BY addedTimestamp DESC"
    // The flow re-runs this query and emits a fresh list whenever api_key_configs is invalidated by a
    // write through Room.
    return createFlow(__db, false, arrayOf("api_key_configs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the order in which SELECT * returns them does not
        // matter; a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfModelName: Int = getColumnIndexOrThrow(_stmt, "modelName")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfAddedTimestamp: Int = getColumnIndexOrThrow(_stmt, "addedTimestamp")
        val _result: MutableList<ApiKeyConfigEntity> = mutableListOf()
        // Reads one row per loop; an empty table yields an empty list, never null.
        while (_stmt.step()) {
          val _item: ApiKeyConfigEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpModelName: String
          _tmpModelName = _stmt.getText(_columnIndexOfModelName)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          // Any nonzero value reads as true, so 1 gives true and 0 gives false, matching how the
          // adapters store the flag.
          _tmpIsActive = _tmp != 0
          val _tmpLastStatus: String
          _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          val _tmpAddedTimestamp: Long
          _tmpAddedTimestamp = _stmt.getLong(_columnIndexOfAddedTimestamp)
          _item =
              ApiKeyConfigEntity(_tmpId,_tmpProvider,_tmpNickname,_tmpApiKey,_tmpBaseUrl,_tmpModelName,_tmpIsActive,_tmpLastStatus,_tmpAddedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally so the statement is released even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Unlike getAllKeys, this is a single read with no ORDER BY and no observation, so row order is
   * whatever SQLite returns and later writes are not seen.
   */
  public override suspend fun getAllKeysList(): List<ApiKeyConfigEntity> {
    val _sql: String = "SELECT * FROM api_key_configs"
    // Read-only and outside a transaction, since no rows are changed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfModelName: Int = getColumnIndexOrThrow(_stmt, "modelName")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfAddedTimestamp: Int = getColumnIndexOrThrow(_stmt, "addedTimestamp")
        val _result: MutableList<ApiKeyConfigEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ApiKeyConfigEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpModelName: String
          _tmpModelName = _stmt.getText(_columnIndexOfModelName)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp != 0
          val _tmpLastStatus: String
          _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          val _tmpAddedTimestamp: Long
          _tmpAddedTimestamp = _stmt.getLong(_columnIndexOfAddedTimestamp)
          _item =
              ApiKeyConfigEntity(_tmpId,_tmpProvider,_tmpNickname,_tmpApiKey,_tmpBaseUrl,_tmpModelName,_tmpIsActive,_tmpLastStatus,_tmpAddedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row whose isActive is 1, or null when there is none. The query has no ORDER
   * BY, so if more than one row is active, which one comes back is not fixed.
   */
  public override suspend fun getActiveKey(): ApiKeyConfigEntity? {
    val _sql: String = "SELECT * FROM api_key_configs WHERE isActive = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfModelName: Int = getColumnIndexOrThrow(_stmt, "modelName")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfAddedTimestamp: Int = getColumnIndexOrThrow(_stmt, "addedTimestamp")
        // Only one step is taken; when it finds no row the result is null.
        val _result: ApiKeyConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpModelName: String
          _tmpModelName = _stmt.getText(_columnIndexOfModelName)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp != 0
          val _tmpLastStatus: String
          _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          val _tmpAddedTimestamp: Long
          _tmpAddedTimestamp = _stmt.getLong(_columnIndexOfAddedTimestamp)
          _result =
              ApiKeyConfigEntity(_tmpId,_tmpProvider,_tmpNickname,_tmpApiKey,_tmpBaseUrl,_tmpModelName,_tmpIsActive,_tmpLastStatus,_tmpAddedTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as getActiveKey, delivered as a flow: it emits the active row or null and re-runs
   * after writes to api_key_configs, so it follows changes made through deactivateAllKeys and
   * setActiveKey.
   */
  public override fun observeActiveKey(): Flow<ApiKeyConfigEntity?> {
    val _sql: String = "SELECT * FROM api_key_configs WHERE isActive = 1 LIMIT 1"
    return createFlow(__db, false, arrayOf("api_key_configs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfApiKey: Int = getColumnIndexOrThrow(_stmt, "apiKey")
        val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
        val _columnIndexOfModelName: Int = getColumnIndexOrThrow(_stmt, "modelName")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfLastStatus: Int = getColumnIndexOrThrow(_stmt, "lastStatus")
        val _columnIndexOfAddedTimestamp: Int = getColumnIndexOrThrow(_stmt, "addedTimestamp")
        val _result: ApiKeyConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpApiKey: String
          _tmpApiKey = _stmt.getText(_columnIndexOfApiKey)
          val _tmpBaseUrl: String
          _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
          val _tmpModelName: String
          _tmpModelName = _stmt.getText(_columnIndexOfModelName)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          val _tmpIsActive: Boolean
          _tmpIsActive = _tmp != 0
          val _tmpLastStatus: String
          _tmpLastStatus = _stmt.getText(_columnIndexOfLastStatus)
          val _tmpAddedTimestamp: Long
          _tmpAddedTimestamp = _stmt.getLong(_columnIndexOfAddedTimestamp)
          _result =
              ApiKeyConfigEntity(_tmpId,_tmpProvider,_tmpNickname,_tmpApiKey,_tmpBaseUrl,_tmpModelName,_tmpIsActive,_tmpLastStatus,_tmpAddedTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the flag on every row in one statement; on an empty table it changes nothing.
   */
  public override suspend fun deactivateAllKeys(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "UPDATE api_key_configs SET isActive = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the flag on the matching row only and leaves the others as they are, so a single active
   * key results only if deactivateAllKeys ran first. The two calls are separate transactions, so
   * an observer may see the all-inactive state between them. An unknown id changes no rows.
   */
  public override suspend fun setActiveKey(id: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "UPDATE api_key_configs SET isActive = 1 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the row with this id; an id not in the table deletes nothing and throws nothing.
   * Deleting the active key makes getActiveKey return null unless another row is also active.
   */
  public override suspend fun deleteKey(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM api_key_configs WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps directly to text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
