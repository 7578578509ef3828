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
 * Room's generated implementation of ChatDao. Every write runs in its own transaction.
 */
@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
)
public class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfConversationEntity: EntityInsertAdapter<ConversationEntity>

  private val __insertAdapterOfChatMessageEntity: EntityInsertAdapter<ChatMessageEntity>

  private val __updateAdapterOfConversationEntity: EntityDeleteOrUpdateAdapter<ConversationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfConversationEntity = object : EntityInsertAdapter<ConversationEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `conversations` (`id`,`title`,`lastMessage`,`updatedAt`,`isPinned`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.lastMessage)
        statement.bindLong(4, entity.updatedAt)
        val _tmp: Int = if (entity.isPinned) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
    // nullif(?, 0) lets SQLite assign the id when the entity still has the default 0.
    this.__insertAdapterOfChatMessageEntity = object : EntityInsertAdapter<ChatMessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `chat_messages` (`id`,`conversationId`,`sender`,`text`,`timestamp`,`actionType`,`actionTarget`,`actionPayload`,`executionStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatMessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.sender)
        statement.bindText(4, entity.text)
        statement.bindLong(5, entity.timestamp)
        val _tmpActionType: String? = entity.actionType
        if (_tmpActionType == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpActionType)
        }
        val _tmpActionTarget: String? = entity.actionTarget
        if (_tmpActionTarget == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpActionTarget)
        }
        val _tmpActionPayload: String? = entity.actionPayload
        if (_tmpActionPayload == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpActionPayload)
        }
        val _tmpExecutionStatus: String? = entity.executionStatus
        if (_tmpExecutionStatus == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpExecutionStatus)
        }
      }
    }
    this.__updateAdapterOfConversationEntity = object :
        EntityDeleteOrUpdateAdapter<ConversationEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `conversations` SET `id` = ?,`title` = ?,`lastMessage` = ?,`updatedAt` = ?,`isPinned` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.lastMessage)
        statement.bindLong(4, entity.updatedAt)
        val _tmp: Int = if (entity.isPinned) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.id)
      }
    }
  }

  public override suspend fun insertConversation(conversation: ConversationEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversationEntity.insert(_connection, conversation)
  }

  public override suspend fun insertMessage(message: ChatMessageEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMessageEntity.insertAndReturnId(_connection, message)
  }

  public override suspend fun updateConversation(conversation: ConversationEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfConversationEntity.handle(_connection, conversation)
  }

  public override fun getAllConversations(): Flow<List<ConversationEntity>> {
    val _sql: String = "SELECT * FROM conversations ORDER BY isPinned DESC, updatedAt DESC"
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readConversations(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getConversationById(id: String): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversations WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        readConversations(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteConversation(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM conversations WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override fun getMessagesForConversation(conversationId: String): Flow<List<ChatMessageEntity>> {
    val _sql: String = "SELECT * FROM chat_messages WHERE conversationId = ? ORDER BY timestamp ASC, id ASC"
    return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfActionType: Int = getColumnIndexOrThrow(_stmt, "actionType")
        val _columnIndexOfActionTarget: Int = getColumnIndexOrThrow(_stmt, "actionTarget")
        val _columnIndexOfActionPayload: Int = getColumnIndexOrThrow(_stmt, "actionPayload")
        val _columnIndexOfExecutionStatus: Int = getColumnIndexOrThrow(_stmt, "executionStatus")
        val _result: MutableList<ChatMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          // A NULL column reads back as null, not as an empty string.
          val _item: ChatMessageEntity = ChatMessageEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfConversationId),
            _stmt.getText(_columnIndexOfSender),
            _stmt.getText(_columnIndexOfText),
            _stmt.getLong(_columnIndexOfTimestamp),
            if (_stmt.isNull(_columnIndexOfActionType)) null else _stmt.getText(_columnIndexOfActionType),
            if (_stmt.isNull(_columnIndexOfActionTarget)) null else _stmt.getText(_columnIndexOfActionTarget),
            if (_stmt.isNull(_columnIndexOfActionPayload)) null else _stmt.getText(_columnIndexOfActionPayload),
            if (_stmt.isNull(_columnIndexOfExecutionStatus)) null else _stmt.getText(_columnIndexOfExecutionStatus),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateMessageActionStatus(messageId: Long, status: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chat_messages SET executionStatus = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, messageId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteMessagesForConversation(conversationId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chat_messages WHERE conversationId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun readConversations(_stmt: SQLiteStatement): List<ConversationEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
    val _result: MutableList<ConversationEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        ConversationEntity(
          _stmt.getText(_columnIndexOfId),
          _stmt.getText(_columnIndexOfTitle),
          _stmt.getText(_columnIndexOfLastMessage),
          _stmt.getLong(_columnIndexOfUpdatedAt),
          _stmt.getLong(_columnIndexOfIsPinned).toInt() != 0,
        )
      )
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
