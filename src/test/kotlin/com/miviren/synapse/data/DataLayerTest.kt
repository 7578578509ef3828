/*
 * Tests the data layer through SynapseRepository, which wraps the Room DAOs for conversations,
 * messages, routines, memories and API key rows, together with PreferencesManager and
 * SecureKeyManager. setUp gives each test a fresh in-memory database. Key material and preferences
 * live outside that database, so a second manager instance reads what the first wrote. Reads go
 * through the repository's flows, each taken once with first(). The last test uses a real database
 * file to check that the stored schema still matches the entities after reopening.
 */
package com.miviren.synapse.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.miviren.synapse.data.local.ApiKeyConfigEntity
import com.miviren.synapse.data.local.AppDatabase
import com.miviren.synapse.data.local.ChatMessageEntity
import com.miviren.synapse.data.local.MemoryItemEntity
import com.miviren.synapse.data.local.Personality
import com.miviren.synapse.data.local.PreferencesManager
import com.miviren.synapse.data.local.RoutineEntity
import com.miviren.synapse.data.local.SecureKeyManager
import com.miviren.synapse.data.local.VoiceMode
import com.miviren.synapse.data.repository.SynapseRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase
    private lateinit var keys: SecureKeyManager
    private lateinit var repo: SynapseRepository

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        keys = SecureKeyManager(context)
        repo = SynapseRepository(db.chatDao(), db.routineDao(), db.memoryDao(), db.apiKeyDao(), PreferencesManager(context), keys)
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun conversationKeepsMessagesStatusAndPinUntilDeleted() = runBlocking {
        val first = repo.createConversation("First")
        val second = repo.createConversation("Second")
        // The timestamps, 10 and 20, set the conversation's order of messages and its updatedAt.
        // The later message becomes its lastMessage.
        repo.saveMessage(ChatMessageEntity(conversationId = first, sender = "user", text = "call mom", timestamp = 10))
        val actionId = repo.saveMessage(ChatMessageEntity(conversationId = first, sender = "synapse", text = "Calling Mom",
            timestamp = 20, actionType = "CALL", actionTarget = "Mom", executionStatus = "pending"))
        // saveMessage returns the new row id, which is used here to change the status from
        // pending.
        repo.updateMessageStatus(actionId, "executed")

        val messages = repo.getMessages(first).first()
        assertEquals(listOf("call mom", "Calling Mom"), messages.map { it.text })
        // Fields not passed when saving stay null.
        assertNull(messages[0].actionType)
        assertNull(messages[0].executionStatus)
        assertEquals("Mom", messages[1].actionTarget)
        assertNull(messages[1].actionPayload)
        assertEquals("executed", messages[1].executionStatus)
        val conv = repo.conversations.first().single { it.id == first }
        assertEquals("Calling Mom", conv.lastMessage)
        assertEquals(20L, conv.updatedAt)

        // After the first conversation is pinned, it is listed before the second.
        repo.togglePinConversation(conv)
        assertEquals(listOf(first, second), repo.conversations.first().map { it.id })

        // Deleting a conversation also removes its messages.
        repo.deleteConversation(first)
        assertEquals(listOf(second), repo.conversations.first().map { it.id })
        assertTrue(repo.getMessages(first).first().isEmpty())
    }

    @Test
    fun routinesInsertToggleDelete() = runBlocking {
        val id = repo.saveRoutine(RoutineEntity(name = "Morning", description = "d", triggerType = "TIME",
            triggerValue = "07:00", stepsRaw = "WEATHER:today;NOTE:hi"))
        val other = repo.saveRoutine(RoutineEntity(name = "Night", description = "", triggerType = "MANUAL",
            triggerValue = "", stepsRaw = ""))
        // Morning is listed first, and a routine saved without isEnabled starts enabled.
        val saved = repo.routines.first().first()
        assertEquals(id, saved.id)
        assertEquals("WEATHER:today;NOTE:hi", saved.stepsRaw)
        assertTrue(saved.isEnabled)

        repo.updateRoutine(saved.copy(isEnabled = false))
        // Only the updated routine is disabled; Night stays enabled.
        assertEquals(listOf(false, true), repo.routines.first().map { it.isEnabled })

        repo.deleteRoutine(id)
        assertEquals(listOf(other), repo.routines.first().map { it.id })
    }

    @Test
    fun memoriesSeedOnceAddDeleteClear() = runBlocking {
        // Seeding twice still leaves a single default memory.
        repo.seedDefaultsIfEmpty()
        repo.seedDefaultsIfEmpty()
        assertEquals(listOf("Assistant Identity"), repo.memories.first().map { it.title })

        val id = repo.saveMemory(MemoryItemEntity(title = "Dog", content = "Rex", category = "family"))
        // The newest memory is listed first.
        assertEquals(listOf("Dog", "Assistant Identity"), repo.memories.first().map { it.title })
        repo.deleteMemory(id)
        assertEquals(1, repo.memories.first().size)
        repo.clearAllMemories()
        assertTrue(repo.memories.first().isEmpty())
    }

    @Test
    fun savedKeyIsEncryptedOutsideTheRowAndReadBackPlain() = runBlocking {
        val plain = "sk-test-1234567890"
        val encrypted = keys.encrypt(plain)!!
        assertFalse(encrypted.contains(plain))
        // Encrypting the same text twice gives different output, and neither output contains the
        // plain key.
        assertTrue(encrypted != keys.encrypt(plain))
        // Both keys are saved as active; the later one, k2, is what getActiveKey returns.
        repo.addApiKey(key("k1", encrypted))
        repo.addApiKey(key("k2", keys.encrypt("sk-other")!!))

        // A fresh SecureKeyManager decrypts k1, so the stored key outlives the instance that saved
        // it.
        assertEquals(plain, SecureKeyManager(context).getApiKey("k1"))
        // The database rows hold an empty apiKey; the repository's reads below fill in the
        // decrypted key.
        assertEquals(listOf("", ""), db.apiKeyDao().getAllKeysList().map { it.apiKey })
        assertEquals("sk-other", repo.getActiveKey()!!.apiKey)
        assertEquals("sk-other", repo.activeKeyFlow.first()!!.apiKey)
        assertEquals(setOf(plain, "sk-other"), repo.apiKeys.first().map { it.apiKey }.toSet())

        repo.setActiveKey("k1")
        assertEquals(plain, repo.getActiveKey()!!.apiKey)
        repo.updateKeyStatus("k2", "Failed")
        // A key whose status was never updated reads Untested.
        assertEquals(mapOf("k1" to "Untested", "k2" to "Failed"),
            db.apiKeyDao().getAllKeysList().associate { it.id to it.lastStatus })

        // Deleting the active key also removes its stored secret, and leaves no active key instead
        // of falling back to k2.
        repo.deleteKey("k1")
        assertNull(keys.getApiKey("k1"))
        assertNull(repo.getActiveKey())
        assertEquals(listOf("k2"), repo.apiKeys.first().map { it.id })

        // A stored value that cannot be decrypted reads back as null instead of throwing.
        keys.saveApiKey("bad", "not an encrypted value")
        assertNull(keys.getApiKey("bad"))
    }

    @Test
    fun preferencesPersistForNewInstance() {
        PreferencesManager(context).apply {
            setAssistantName("Nova")
            setPersonality(Personality.WITTY)
            setVoiceMode(VoiceMode.SILENT)
            setAgenticModeEnabled(true)
            setOnboardingCompleted(true)
            setAccentColorIndex(3)
        }
        // A new instance reads every value the first one set, so the preferences persist beyond
        // the object.
        val prefs = PreferencesManager(context)
        assertEquals("Nova", prefs.assistantName.value)
        assertEquals(Personality.WITTY, prefs.personality.value)
        assertEquals(VoiceMode.SILENT, prefs.voiceMode.value)
        assertTrue(prefs.isAgenticModeEnabled.value)
        assertTrue(prefs.isOnboardingCompleted.value)
        assertEquals(3, prefs.accentColorIndex.value)
    }

    /** Dropping room_master_table makes Room validate every table against the entities on reopen. */
    @Test
    fun databaseFileReopensAndPassesSchemaValidation() = runBlocking {
        // A named file, unlike the in-memory database, survives close, so reopening it goes
        // through Room's open checks.
        val file = Room.databaseBuilder(context, AppDatabase::class.java, "reopen.db").build()
        SynapseRepository(file.chatDao(), file.routineDao(), file.memoryDao(), file.apiKeyDao(),
            PreferencesManager(context), keys).createConversation("Kept")
        file.openHelper.writableDatabase.execSQL("DROP TABLE room_master_table")
        file.close()

        val reopened = Room.databaseBuilder(context, AppDatabase::class.java, "reopen.db").build()
        assertEquals(listOf("Kept"), reopened.chatDao().getAllConversations().first().map { it.title })
        reopened.close()
    }

    /**
     * Every test key points at an unreachable local port and is saved as active.
     */
    private fun key(id: String, encrypted: String) = ApiKeyConfigEntity(id = id, provider = "OpenAI", nickname = id,
        apiKey = encrypted, baseUrl = "http://127.0.0.1:1", modelName = "gpt-test", isActive = true)
}
