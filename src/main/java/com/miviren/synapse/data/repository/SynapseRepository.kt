/*
 * Sits between the app and its DAOs for conversations, messages, routines, memories and API key
 * settings, running every write and one-shot read on the IO dispatcher. API key text is kept apart
 * from the database: addApiKey hands the string to secureKeyManager under the entity id and stores
 * the row with that field blanked. The apiKeys and activeKeyFlow streams and getActiveKey copy the
 * string back in by id. saveMessage also refreshes the owning conversation's preview and
 * timestamp.
 */
package com.miviren.synapse.data.repository

import com.miviren.synapse.data.local.ApiKeyConfigEntity
import com.miviren.synapse.data.local.ApiKeyDao
import com.miviren.synapse.data.local.ChatDao
import com.miviren.synapse.data.local.ChatMessageEntity
import com.miviren.synapse.data.local.ConversationEntity
import com.miviren.synapse.data.local.MemoryDao
import com.miviren.synapse.data.local.MemoryItemEntity
import com.miviren.synapse.data.local.PreferencesManager
import com.miviren.synapse.data.local.RoutineDao
import com.miviren.synapse.data.local.RoutineEntity
import com.miviren.synapse.data.local.SecureKeyManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SynapseRepository(
    private val chatDao: ChatDao,
    private val routineDao: RoutineDao,
    private val memoryDao: MemoryDao,
    private val apiKeyDao: ApiKeyDao,
    val preferencesManager: PreferencesManager,
    private val secureKeyManager: SecureKeyManager
) {
    val conversations: Flow<List<ConversationEntity>> = chatDao.getAllConversations()
    val routines: Flow<List<RoutineEntity>> = routineDao.getAllRoutines()
    val memories: Flow<List<MemoryItemEntity>> = memoryDao.getAllMemories()
    /**
     * Each emission is rebuilt by looking up every row's key text by id, so a row with nothing
     * stored comes out with an empty apiKey.
     */
    val apiKeys: Flow<List<ApiKeyConfigEntity>> = apiKeyDao.getAllKeys().map { keys ->
        keys.map { it.copy(apiKey = secureKeyManager.getApiKey(it.id) ?: "") }
    }
    val activeKeyFlow: Flow<ApiKeyConfigEntity?> = apiKeyDao.observeActiveKey().map { key ->
        key?.copy(apiKey = secureKeyManager.getApiKey(key.id) ?: "")
    }

    fun getMessages(conversationId: String): Flow<List<ChatMessageEntity>> {
        return chatDao.getMessagesForConversation(conversationId)
    }

    /**
     * The id is a fresh random UUID, and the placeholder preview stays until saveMessage writes a
     * real one.
     */
    suspend fun createConversation(title: String): String = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString()
        val conversation = ConversationEntity(
            id = id,
            title = title,
            lastMessage = "Started conversation",
            updatedAt = System.currentTimeMillis()
        )
        chatDao.insertConversation(conversation)
        id
    }

    /**
     * The message is inserted even when no conversation has its id; in that case only the preview
     * update is skipped. The DAO's insert result is returned.
     */
    suspend fun saveMessage(message: ChatMessageEntity): Long = withContext(Dispatchers.IO) {
        val id = chatDao.insertMessage(message)
        val conv = chatDao.getConversationById(message.conversationId)
        if (conv != null) {
            chatDao.updateConversation(
                conv.copy(
                    lastMessage = message.text.take(60),
                    updatedAt = message.timestamp
                )
            )
        }
        id
    }

    suspend fun updateMessageStatus(messageId: Long, status: String): Unit = withContext(Dispatchers.IO) {
        chatDao.updateMessageActionStatus(messageId, status)
    }

    /**
     * Messages are deleted by conversation id before the conversation row itself.
     */
    suspend fun deleteConversation(id: String): Unit = withContext(Dispatchers.IO) {
        chatDao.deleteMessagesForConversation(id)
        chatDao.deleteConversation(id)
    }

    suspend fun togglePinConversation(conversation: ConversationEntity): Unit = withContext(Dispatchers.IO) {
        // Flips the flag on the caller's copy, so every other field is written back exactly as
        // that copy holds it.
        chatDao.updateConversation(conversation.copy(isPinned = !conversation.isPinned))
    }

    suspend fun saveRoutine(routine: RoutineEntity): Long = withContext(Dispatchers.IO) {
        routineDao.insertRoutine(routine)
    }

    suspend fun updateRoutine(routine: RoutineEntity): Unit = withContext(Dispatchers.IO) {
        routineDao.updateRoutine(routine)
    }

    suspend fun deleteRoutine(id: Long): Unit = withContext(Dispatchers.IO) {
        routineDao.deleteRoutine(id)
    }

    suspend fun saveMemory(memory: MemoryItemEntity): Long = withContext(Dispatchers.IO) {
        memoryDao.insertMemory(memory)
    }

    suspend fun deleteMemory(id: Long): Unit = withContext(Dispatchers.IO) {
        memoryDao.deleteMemory(id)
    }

    suspend fun clearAllMemories(): Unit = withContext(Dispatchers.IO) {
        memoryDao.clearAllMemories()
    }

    suspend fun getActiveKey(): ApiKeyConfigEntity? = withContext(Dispatchers.IO) {
        apiKeyDao.getActiveKey()?.let { it.copy(apiKey = secureKeyManager.getApiKey(it.id) ?: "") }
    }

    suspend fun addApiKey(key: ApiKeyConfigEntity): Unit = withContext(Dispatchers.IO) {
        // Other keys are deactivated only when the new key is active, so adding an inactive key
        // leaves the current active key alone.
        if (key.isActive) {
            apiKeyDao.deactivateAllKeys()
        }
        // Save the actual API key securely
        secureKeyManager.saveApiKey(key.id, key.apiKey)
        // Store the key metadata with an empty apiKey field
        val secureKeyEntity = key.copy(apiKey = "")
        apiKeyDao.insertKey(secureKeyEntity)
    }

    suspend fun setActiveKey(id: String): Unit = withContext(Dispatchers.IO) {
        // Clearing must come first; in the reverse order the newly chosen key would be deactivated
        // too.
        apiKeyDao.deactivateAllKeys()
        apiKeyDao.setActiveKey(id)
    }

    suspend fun deleteKey(id: String): Unit = withContext(Dispatchers.IO) {
        secureKeyManager.deleteApiKey(id)
        apiKeyDao.deleteKey(id)
    }

    suspend fun updateKeyStatus(id: String, status: String): Unit = withContext(Dispatchers.IO) {
        // Scans the full list for the id, and an unknown id changes nothing. The row is written
        // back as the DAO returned it, without the key text being put back in.
        apiKeyDao.getAllKeysList().firstOrNull { it.id == id }?.let {
            apiKeyDao.updateKey(it.copy(lastStatus = status))
        }
    }

    suspend fun seedDefaultsIfEmpty() = withContext(Dispatchers.IO) {
        // Move keys still set to gemini-2.5-flash over to gemini-3.6-flash
        val existingKeysRaw = apiKeyDao.getAllKeysList()
        // Runs on every call and changes nothing the second time, since renamed rows no longer
        // match.
        existingKeysRaw.forEach { key ->
            if (key.modelName == "gemini-2.5-flash") {
                apiKeyDao.updateKey(key.copy(modelName = "gemini-3.6-flash"))
            }
        }

        // first() takes one snapshot of the stream, so the default memory is inserted only when
        // the table is empty at that moment.
        val memories = memoryDao.getAllMemories().first()
        if (memories.isEmpty()) memoryDao.insertMemory(MemoryItemEntity(
            title = "Assistant Identity",
            content = "I am SYNAPSE, your advanced personal assistant running on device.",
            category = "personal"
        ))
    }
}
