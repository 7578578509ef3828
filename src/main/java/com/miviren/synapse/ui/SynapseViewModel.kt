/*
 * Acts as the screen-level controller for a chat assistant. Typed or spoken text is saved to the
 * local database, sent with recent history, saved memories and device capabilities to the active
 * AI provider, then the reply is stored, spoken and any detected device action is routed. An
 * action either runs at once, waits for user approval through the pendingAction/pendingMessageId
 * pair, or, for ADB commands in agentic mode, starts a loop in which executeAgenticCommand and
 * handleAgenticFeedbackLoop call each other until the model reports completion or a stop is
 * requested. The current conversation id, the volatile cancel flag and the step counter are shared
 * across these coroutines, and background progress goes through SynapseTaskService's process-wide
 * flows.
 */
package com.miviren.synapse.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.miviren.synapse.adb.AgenticLogEntry
import com.miviren.synapse.adb.AgenticManager
import com.miviren.synapse.adb.ShizukuConnectionInfo
import com.miviren.synapse.data.ai.AiService
import com.miviren.synapse.data.local.ApiKeyConfigEntity
import com.miviren.synapse.data.local.AppDatabase
import com.miviren.synapse.data.local.ChatMessageEntity
import com.miviren.synapse.data.local.ConversationEntity
import com.miviren.synapse.data.local.MemoryItemEntity
import com.miviren.synapse.data.local.PreferencesManager
import com.miviren.synapse.data.local.RoutineEntity
import com.miviren.synapse.data.local.SecureKeyManager
import com.miviren.synapse.data.model.ActionType
import com.miviren.synapse.data.model.DeviceAction
import com.miviren.synapse.data.model.VoiceOrbState
import com.miviren.synapse.data.repository.SynapseRepository
import com.miviren.synapse.device.DeviceActionExecutor
import com.miviren.synapse.device.VoiceManager
import com.miviren.synapse.service.SynapseTaskService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Builds its own database handle, repository, AI client, executors and voice manager from the
 * application context, and releases the voice and agentic managers in onCleared.
 */
class SynapseViewModel(application: Application) : AndroidViewModel(application) {

    private val database = AppDatabase.getDatabase(application)
    val preferences = PreferencesManager(application)
    internal val secureKeyManager = SecureKeyManager(application)
    /**
     * Every persisted read and write below goes through this repository, which also receives the
     * preferences and the key encryptor.
     */
    internal val repository = SynapseRepository(
        chatDao = database.chatDao(),
        routineDao = database.routineDao(),
        memoryDao = database.memoryDao(),
        apiKeyDao = database.apiKeyDao(),
        preferencesManager = preferences,
        secureKeyManager = secureKeyManager
    )

    private val aiService = AiService()
    internal val actionExecutor = DeviceActionExecutor(application)
    val agenticManager = AgenticManager(application, preferences)

    // Voice manager
    internal val voiceManager = VoiceManager(application) { recognizedText ->
        if (recognizedText.isNotBlank()) {
            // Recognized speech takes the same path as typed text, so it is trimmed and dropped if
            // no conversation is selected yet.
            sendMessage(recognizedText)
        }
    }

    // State flows
    val orbState: StateFlow<VoiceOrbState> = voiceManager.orbState
    /**
     * These flows are passed through unchanged from the owning objects, so their values and update
     * timing come from those objects.
     */
    val shizukuConnectionInfo: StateFlow<ShizukuConnectionInfo> = agenticManager.connectionInfo
    val isAgenticExecuting: StateFlow<Boolean> = agenticManager.isExecuting
    val agenticExecutionLogs: StateFlow<List<AgenticLogEntry>> = agenticManager.executionLogs
    val isAgenticModeEnabled: StateFlow<Boolean> = preferences.isAgenticModeEnabled

    // Current Chat Session
    private val _currentConversationId = MutableStateFlow<String?>(null)
    /**
     * Stays null until the init coroutine selects or creates a conversation; sendMessage and the
     * feedback loop return early while it is null.
     */
    val currentConversationId: StateFlow<String?> = _currentConversationId.asStateFlow()

    /**
     * Internal rather than private so it can be written from outside this class; no line in this
     * class assigns it.
     */
    internal val _currentMessages = MutableStateFlow<List<ChatMessageEntity>>(emptyList())
    val currentMessages: StateFlow<List<ChatMessageEntity>> = _currentMessages.asStateFlow()

    // Persisted data lists
    val conversations: StateFlow<List<ConversationEntity>> = repository.conversations
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * WhileSubscribed(5000) keeps the upstream query running for five seconds after the last
     * collector leaves, so a brief gap does not restart it; an empty list shows until the first
     * emission.
     */
    val routines: StateFlow<List<RoutineEntity>> = repository.routines
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val memories: StateFlow<List<MemoryItemEntity>> = repository.memories
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val apiKeys: StateFlow<List<ApiKeyConfigEntity>> = repository.apiKeys
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Null both before the first emission and when the repository reports no active key.
     */
    val activeKey: StateFlow<ApiKeyConfigEntity?> = repository.activeKeyFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Action awaiting user approval
    private val _pendingAction = MutableStateFlow<DeviceAction?>(null)
    /**
     * Set together with pendingMessageId in sendMessage and cleared together by
     * confirmPendingAction and cancelPendingAction; a newer pending action replaces an earlier
     * one.
     */
    val pendingAction: StateFlow<DeviceAction?> = _pendingAction.asStateFlow()

    // Progress indicator status
    private val _systemStatusMessage = MutableStateFlow<String?>(null)
    /**
     * Null means nothing to show; each operation overwrites it, and clearStatusMessage resets it.
     */
    val systemStatusMessage: StateFlow<String?> = _systemStatusMessage.asStateFlow()

    // Background task state
    val isBackgroundTaskActive: StateFlow<Boolean> = SynapseTaskService.isRunning
    /**
     * Shared process-wide state of the task service, not owned by this instance.
     */
    val backgroundTaskDescription: StateFlow<String?> = SynapseTaskService.currentTaskDescription
    val backgroundTaskStep: StateFlow<Int> = SynapseTaskService.currentStep
    /**
     * Counts feedback-loop rounds for the service status text; reset to 0 when the loop starts the
     * service and when a task finishes.
     */
    private var taskStepCount: Int = 0

    /**
     * Seeding runs before the conversation list is read; firstOrNull yields the first emitted
     * list, and a null or empty result leads to a fresh "Main Console" conversation.
     */
    init {
        viewModelScope.launch {
            // Seed default database values if empty
            repository.seedDefaultsIfEmpty()

            // Load the first conversation or create one if none
            val list = repository.conversations.firstOrNull()
            if (!list.isNullOrEmpty()) {
                // Picks whichever conversation the repository flow lists first.
                selectConversation(list[0].id)
            } else {
                startNewConversation("Main Console")
            }
        }
    }

    /**
     * The collector is started before the welcome message is saved, so the welcome arrives through
     * the message flow like any other message; the assistant name is read at call time.
     */
    fun startNewConversation(title: String = "New Conversation") {
        viewModelScope.launch {
            val newId = repository.createConversation(title)
            _currentConversationId.value = newId
            loadMessages(newId)

            // Save welcome message from agent
            val assistantName = preferences.assistantName.value
            val welcomeMsg = "All systems operational. I am $assistantName. How may I be of assistance?"
            repository.saveMessage(
                ChatMessageEntity(
                    conversationId = newId,
                    sender = "synapse",
                    text = welcomeMsg,
                    timestamp = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Runs synchronously: the id switches at once, then the message collector is restarted for it.
     */
    fun selectConversation(id: String) {
        _currentConversationId.value = id
        loadMessages(id)
    }

    // The collector of the shown conversation; replaced on each selection so only its messages show.
    private var messagesJob: Job? = null

    private fun loadMessages(conversationId: String) {
        // Cancellation is cooperative, so the old collector stops at its next suspension point.
        messagesJob?.cancel()
        messagesJob = viewModelScope.launch {
            repository.getMessages(conversationId).collect(CurrentMessagesCollector(this@SynapseViewModel))
        }
    }

    /**
     * A new conversation is chosen only when the deleted one was current; the list is read after
     * the delete completes, then the first remaining entry or a new "Main Console" is used.
     */
    fun deleteConversation(id: String) {
        viewModelScope.launch {
            repository.deleteConversation(id)
            if (_currentConversationId.value == id) {
                val list = repository.conversations.firstOrNull()
                if (!list.isNullOrEmpty()) {
                    selectConversation(list[0].id)
                } else {
                    startNewConversation("Main Console")
                }
            }
        }
    }

    fun togglePinConversation(conversation: ConversationEntity) {
        viewModelScope.launch { repository.togglePinConversation(conversation) }
    }

    /** Send text message or voice result to AI */
    fun sendMessage(text: String) {
        // Whitespace-only input is ignored, and the stored text is the trimmed form.
        val cleanMsg = text.trim()
        if (cleanMsg.isEmpty()) return

        // With no current conversation the message is dropped without feedback, e.g. a voice
        // result arriving before init finishes.
        val convId = _currentConversationId.value ?: return

        // Steps run in order in one coroutine; the user message is saved before history is read,
        // and takeLast(10) of 25 stored messages keeps messages 16 through 25.
        viewModelScope.launch {
            // 1. Save user message in DB
            repository.saveMessage(
                ChatMessageEntity(
                    conversationId = convId,
                    sender = "user",
                    text = cleanMsg,
                    timestamp = System.currentTimeMillis()
                )
            )

            // 2. Retrieve up to the last 10 messages for conversational context
            val history = repository.getMessages(convId).firstOrNull()?.takeLast(10) ?: emptyList()

            // 3. Process via the active AI provider
            voiceManager.setOrbState(VoiceOrbState.PROCESSING)

            // May be null when no key is active; it is passed to processQuery as is.
            val activeK = repository.getActiveKey()
            val activePers = preferences.personality.value
            val customPrompt = preferences.customPrompt.value
            // A blank custom prompt, such as "   ", falls back to the personality's system prompt;
            // any non-blank one replaces it fully.
            val finalSysPrompt = if (customPrompt.isNotBlank()) customPrompt else activePers.systemPrompt

            // The capability flags tell the query which kinds of device control are available
            // right now; all stored memories are sent each time.
            val aiResponse = aiService.processQuery(
                query = cleanMsg,
                activeKey = activeK,
                personalityPrompt = finalSysPrompt,
                memories = repository.memories.firstOrNull().orEmpty(),
                isAgenticModeEnabled = preferences.isAgenticModeEnabled.value,
                isShizukuAvailable = agenticManager.connectionInfo.value.isAvailable,
                isAccessibilityAvailable = agenticManager.accessibilityManager.isServiceEnabled,
                chatHistory = history
            )

            // The active key's status tells how its last call went.
            activeK?.let { repository.updateKeyStatus(it.id, aiResponse.error?.let { e -> "Failed: ${e.take(60)}" } ?: "Connected") }

            // 4. Save AI response in DB
            val replyAction = aiResponse.detectedAction
            // The returned row id links later status updates ("executed", "cancelled") to this
            // reply; a reply carrying an action starts as "pending".
            val replyMessageId = repository.saveMessage(
                ChatMessageEntity(
                    conversationId = convId,
                    sender = "synapse",
                    text = aiResponse.replyText,
                    timestamp = System.currentTimeMillis(),
                    actionType = replyAction?.type?.name,
                    actionTarget = replyAction?.target,
                    actionPayload = replyAction?.payload,
                    executionStatus = if (replyAction != null) "pending" else null
                )
            )

            // 5. TTS Response
            voiceManager.speak(aiResponse.replyText, preferences.voiceMode.value)

            // 6. Process Action
            replyAction?.let { action ->
                if (action.type == ActionType.AGENTIC_ADB && preferences.isAgenticModeEnabled.value) {
                    // Start agentic command loop immediately
                    val adbCmd = action.adbCmd.ifBlank { action.target }
                    // An empty adbCmd falls back to the action's target and an empty adbReason to
                    // its payload.
                    val rsn = action.adbReason.ifBlank { action.payload }

                    // Run automatically when agentic mode is active
                    executeAgenticCommand(adbCmd, rsn, replyMessageId)
                } else {
                    // Check whether to run automatically based on configured trust safety flag
                    val autoExecute = preferences.trustLowRiskActions.value && !action.isDangerous
                            && action.type != ActionType.AGENTIC_ADB

                    // True only with the trust preference on, a non-dangerous action and a non-ADB
                    // type, so an ADB action while agentic mode is off always waits for approval.
                    if (autoExecute) {
                        // The message is marked "executed" once execute returns.
                        actionExecutor.execute(action)
                        repository.updateMessageStatus(replyMessageId, "executed")
                    } else {
                        // Require confirm approval
                        pendingMessageId = replyMessageId
                        // The id is stored before the action is published, so an observer reacting
                        // to the action finds the matching id already set.
                        _pendingAction.value = action
                    }
                }
            }
        }
    }

    // Track pending message ID for status updates
    private var pendingMessageId: Long? = null

    fun toggleVoiceOrb() {
        // Taps during PROCESSING do nothing, so a running AI call cannot be interrupted from the
        // orb.
        when (orbState.value) {
            VoiceOrbState.IDLE -> voiceManager.startListening()
            VoiceOrbState.LISTENING -> voiceManager.stopListening()
            VoiceOrbState.SPEAKING -> voiceManager.stopSpeaking()
            VoiceOrbState.PROCESSING -> {}
        }
    }

    /**
     * Success and failure both feed back into handleAgenticFeedbackLoop, so an ADB error is
     * reported to the model instead of ending the task; msgId can be null when
     * confirmPendingAction had no stored id.
     */
    private fun executeAgenticCommand(adbCmd: String, reason: String, msgId: Long?) {
        _taskCancelled = false // a Stop from here on ends the task once this command is done
        viewModelScope.launch {
            val result = agenticManager.executeCommand(adbCmd, reason)
            if (result.isSuccess) {
                // A successful result with no value is reported to the model as "Success (no
                // output)".
                val output = result.getOrNull() ?: "Success (no output)"
                _systemStatusMessage.value = "Executed: $adbCmd"
                msgId?.let { repository.updateMessageStatus(it, "executed") }

                // Feedback loop: Pass output back to model and loop thinking!
                handleAgenticFeedbackLoop(adbCmd, output)
            } else {
                // If the exception has no message, the text reads "null".
                _systemStatusMessage.value = "ADB error: ${result.exceptionOrNull()?.message}"
                handleAgenticFeedbackLoop(adbCmd, "Error: ${result.exceptionOrNull()?.message}")
            }
        }
    }

    /**
     * A confirmed action is executed at once; the pending state is cleared synchronously before
     * the launched work finishes.
     */
    fun confirmPendingAction(trustLowRisk: Boolean) {
        val action = _pendingAction.value ?: return
        // Captured before the fields are cleared at the end of this method.
        val mId = pendingMessageId

        // The trust preference is saved only for actions that could later auto-run, so confirming
        // a dangerous or ADB action never turns it on.
        if (trustLowRisk && !action.isDangerous && action.type != ActionType.AGENTIC_ADB) {
            preferences.setTrustLowRiskActions(true)
        }

        // An approved ADB action enters the same feedback loop as one issued in agentic mode.
        if (action.type == ActionType.AGENTIC_ADB) {
            val adbCmd = action.adbCmd.ifBlank { action.target }
            val rsn = action.adbReason.ifBlank { action.payload }
            executeAgenticCommand(adbCmd, rsn, mId)
        } else {
            actionExecutor.execute(action)
            // The status update is launched, so it completes after this method returns.
            mId?.let { id -> viewModelScope.launch { repository.updateMessageStatus(id, "executed") } }
        }

        _pendingAction.value = null
        pendingMessageId = null
    }

    /**
     * Volatile so a write from a stop call is seen by the loop's coroutines on other threads.
     */
    @Volatile
    private var _taskCancelled = false

    /** Feedback loop — executes autonomously until the AI declares the task complete */
    private fun handleAgenticFeedbackLoop(cmd: String, output: String) {
        // The conversation is read on every round, so feedback goes to whichever conversation is
        // current at that moment.
        val convId = _currentConversationId.value ?: return
        // Cancellation is checked here, after the history read, after the reply is saved and
        // before the next command starts.
        if (_taskCancelled) {
            finishBackgroundTask("Task stopped by user.")
            return
        }

        // Start or update the background service
        if (!SynapseTaskService.isRunning.value) {
            // Only the first round starts the service; it resets the counter and registers
            // stopBackgroundTask as the service's stop callback.
            taskStepCount = 0
            SynapseTaskService.setStopCallback { stopBackgroundTask() }
            SynapseTaskService.start(getApplication(), "Executing: $cmd")
        }
        // The first command shows as "Step 1", the next command the model issues as "Step 2", and
        // so on.
        taskStepCount++
        SynapseTaskService.updateTaskStatus(
            "Step $taskStepCount: $cmd", taskStepCount
        )

        // Truncate large outputs
        val safeOutput = if (output.length > 2000) {
            // A 3000-character output is cut to its first 2000 characters plus a marker; 1500
            // characters pass through unchanged.
            output.take(2000) + "\n...[truncated]"
        } else output

        // Saved as a "system" message and also sent as the query; the "Task completed:" wording it
        // asks for is what the completion check below looks for.
        val loopFeedbackPrompt = "System execution result for '$cmd':\n$safeOutput\n\n" +
            "You are an autonomous agent. Analyze the result and decide the next step. " +
            "If you need to see the screen, issue the accessibility_dump_screen command. " +
            "If you issue a command, the system will execute it and return the result. " +
            "If the task is fully done, state 'Task completed:' followed by a summary and DO NOT issue further commands."

        viewModelScope.launch {
            // Record the execution feedback in chat
            repository.saveMessage(
                ChatMessageEntity(
                    conversationId = convId,
                    sender = "system",
                    text = loopFeedbackPrompt,
                    timestamp = System.currentTimeMillis()
                )
            )

            // Read after the system message is saved, so the history includes the latest execution
            // result.
            val history = repository.getMessages(convId).firstOrNull()?.takeLast(10) ?: emptyList()
            if (_taskCancelled) {
                finishBackgroundTask("Task stopped by user.")
                return@launch
            }

            voiceManager.setOrbState(VoiceOrbState.PROCESSING)

            val activeK = repository.getActiveKey()
            val activePers = preferences.personality.value
            val customPrompt = preferences.customPrompt.value
            val finalSysPrompt = if (customPrompt.isNotBlank()) customPrompt else activePers.systemPrompt

            // Same inputs as in sendMessage except the query; unlike sendMessage, this path does
            // not update the key's status.
            val aiResponseResult = aiService.processQuery(
                query = loopFeedbackPrompt,
                activeKey = activeK,
                personalityPrompt = finalSysPrompt,
                memories = repository.memories.firstOrNull().orEmpty(),
                isAgenticModeEnabled = preferences.isAgenticModeEnabled.value,
                isShizukuAvailable = agenticManager.connectionInfo.value.isAvailable,
                isAccessibilityAvailable = agenticManager.accessibilityManager.isServiceEnabled,
                chatHistory = history
            )

            val nextReplyAction = aiResponseResult.detectedAction
            // The reply is saved and spoken before the next cancel check, so a stop during the AI
            // call still leaves the reply in the chat.
            val msgId = repository.saveMessage(
                ChatMessageEntity(
                    conversationId = convId,
                    sender = "synapse",
                    text = aiResponseResult.replyText,
                    timestamp = System.currentTimeMillis(),
                    actionType = nextReplyAction?.type?.name,
                    actionTarget = nextReplyAction?.target,
                    actionPayload = nextReplyAction?.payload,
                    executionStatus = if (nextReplyAction != null) "pending" else null
                )
            )

            voiceManager.speak(aiResponseResult.replyText, preferences.voiceMode.value)

            if (_taskCancelled) {
                finishBackgroundTask("Task stopped by user.")
                return@launch
            }

            // Check if the AI signals task completion
            val isComplete = aiResponseResult.replyText.lowercase().let {
                // Lowercased substring match: "Task Completed: opened settings" matches, and this
                // check comes before the reply's action, so completion wins over any command in
                // the same reply.
                it.contains("task completed") || it.contains("task complete")
            }

            if (isComplete) {
                finishBackgroundTask(aiResponseResult.replyText)
                return@launch
            }

            // Continue loop if AI issues next command
            if (nextReplyAction != null && nextReplyAction.type == ActionType.AGENTIC_ADB) {
                // Same fallbacks as in sendMessage: target for an empty command, payload for an
                // empty reason.
                val adbCmd = nextReplyAction.adbCmd.ifBlank { nextReplyAction.target }
                val rsn = nextReplyAction.adbReason.ifBlank { nextReplyAction.payload }
                // Small delay between autonomous steps
                delay(500)
                // Checked again because a stop can arrive during the 500 ms pause;
                // executeAgenticCommand then calls back into this method for the next round.
                if (!_taskCancelled) {
                    executeAgenticCommand(adbCmd, rsn, msgId)
                }
            } else if (nextReplyAction != null) {
                // A non-ADB action is executed at once and ends the task.
                actionExecutor.execute(nextReplyAction)
                repository.updateMessageStatus(msgId, "executed")
                finishBackgroundTask("Task completed with action: ${nextReplyAction.type}")
            } else {
                // AI didn't issue a command and didn't say "Task completed" — treat reply as summary
                finishBackgroundTask(aiResponseResult.replyText)
            }
        }
    }

    /** Stop the currently running background agentic task */
    fun stopBackgroundTask() {
        // Only raises the flag; the running round finishes at its next check and calls
        // finishBackgroundTask, which lowers it again. The service and orb are reset at once.
        _taskCancelled = true
        _systemStatusMessage.value = "Background task stopped by user."
        SynapseTaskService.stop(getApplication())
        voiceManager.setOrbState(VoiceOrbState.IDLE)
    }

    /** Called when autonomous work finishes (either by AI signal, a final action, or cancellation) */
    private fun finishBackgroundTask(summary: String) {
        // Lowered so the next task starts uncancelled.
        _taskCancelled = false
        taskStepCount = 0
        SynapseTaskService.stop(getApplication())
        // The summary is cut to its first 100 characters for the status line.
        _systemStatusMessage.value = "Task finished: ${summary.take(100)}"
        voiceManager.setOrbState(VoiceOrbState.IDLE)
    }

    fun isAccessibilityServiceEnabled(): Boolean {
        return agenticManager.accessibilityManager.isServiceEnabled
    }

    /** Refreshes Shizuku status */
    fun refreshShizukuStatus() {
        agenticManager.refreshStatus()
    }

    /** Requests Shizuku runtime authorization */
    fun requestShizukuAuthorization(onResult: (Boolean, String) -> Unit) {
        agenticManager.requestShizukuAuthorization(onResult)
    }

    /** Emergency kill switch: stops the background task and interrupts agentic execution */
    fun emergencyKillSwitch(): String {
        // Like stopBackgroundTask, but also asks the agentic manager to interrupt what it is
        // running and returns that manager's status text.
        _taskCancelled = true
        SynapseTaskService.stop(getApplication())
        val status = agenticManager.emergencyKillSwitch()
        _systemStatusMessage.value = "EMERGENCY INTERRUPT: $status"
        voiceManager.setOrbState(VoiceOrbState.IDLE)
        return status
    }

    fun toggleAgenticMode(enabled: Boolean) {
        agenticManager.toggleAgenticMode(enabled)
    }

    /**
     * Runs one command outside the feedback loop; only the status line reports the result, and the
     * command output is neither saved nor sent to the model.
     */
    fun executeDirectAdb(command: String, reasoning: String = "User trigger") {
        viewModelScope.launch {
            val result = agenticManager.executeCommand(command, reasoning)
            if (result.isSuccess) {
                _systemStatusMessage.value = "Executed: $command"
            } else {
                _systemStatusMessage.value = "Failed: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    /** Quick automation UI shortcuts */
    fun adbPressBack() { agenticManager.pressBack() }
    /**
     * These shortcuts call the agentic manager directly and report nothing back through this view
     * model.
     */
    fun adbPressHome() { agenticManager.pressHome() }
    fun adbOpenRecentApps() { agenticManager.openRecentApps() }
    fun adbDumpUiHierarchy() { agenticManager.dumpUiHierarchy() }
    fun adbCaptureScreenshot() { agenticManager.captureScreenshot() }

    /**
     * Marks the stored reply "cancelled" when an id exists, then clears the pending pair.
     */
    fun cancelPendingAction() {
        pendingMessageId?.let { id ->
            viewModelScope.launch { repository.updateMessageStatus(id, "cancelled") }
        }
        _pendingAction.value = null
        pendingMessageId = null
    }

    /**
     * Checks run in order: a blank key fails before any network call, the connection test must
     * pass, and encryption must return non-null; only then is an entry with a fresh random id
     * stored, so saving the same key twice adds two entries.
     */
    fun saveApiKey(
        provider: String,
        nickname: String,
        apiKey: String,
        baseUrl: String,
        model: String,
        setAsActive: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            if (apiKey.isBlank()) {
                onResult(false, "API Key is empty.")
                return@launch
            }

            // Test connection first
            val testRes = aiService.testConnection(provider, apiKey, baseUrl, model)
            if (testRes.isSuccess) {
                val encrypted = secureKeyManager.encrypt(apiKey)
                if (encrypted != null) {
                    val entity = ApiKeyConfigEntity(
                        id = UUID.randomUUID().toString(),
                        provider = provider,
                        nickname = nickname,
                        apiKey = encrypted,
                        baseUrl = baseUrl,
                        modelName = model,
                        isActive = setAsActive,
                        lastStatus = "Connected"
                    )
                    repository.addApiKey(entity)
                    onResult(true, "Connection successful & Key encrypted securely.")
                } else {
                    onResult(false, "Encryption failure.")
                }
            } else {
                onResult(false, "Test failed: ${testRes.exceptionOrNull()?.message}")
            }
        }
    }

    /**
     * Success reports the string the test returned; because a Result is either success or failure,
     * the callback fires once.
     */
    fun testApiKey(provider: String, apiKey: String, baseUrl: String, model: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val res = aiService.testConnection(provider, apiKey, baseUrl, model)
            if (res.isSuccess) onResult(true, res.getOrThrow())
            res.exceptionOrNull()?.let { onResult(false, it.message ?: "Connection test failed") }
        }
    }

    fun setActiveKey(id: String) {
        viewModelScope.launch {
            repository.setActiveKey(id)
            // The status is set after the repository call completes.
            _systemStatusMessage.value = "Active provider updated."
        }
    }

    fun deleteKey(id: String) {
        viewModelScope.launch { repository.deleteKey(id) }
    }

    fun saveRoutine(name: String, description: String, triggerType: String, triggerValue: String, stepsRaw: String) {
        viewModelScope.launch {
            repository.saveRoutine(
                RoutineEntity(
                    name = name,
                    description = description,
                    triggerType = triggerType,
                    triggerValue = triggerValue,
                    stepsRaw = stepsRaw
                )
            )
        }
    }

    fun toggleRoutine(routine: RoutineEntity) {
        viewModelScope.launch {
            // Writes a copy with isEnabled flipped; the passed entity is not changed.
            repository.updateRoutine(routine.copy(isEnabled = !routine.isEnabled))
        }
    }

    fun deleteRoutine(id: Long) {
        viewModelScope.launch { repository.deleteRoutine(id) }
    }

    fun runRoutine(routine: RoutineEntity) {
        viewModelScope.launch {
            // Blank lines are dropped, and each remaining line is trimmed and sent as a user
            // message.
            val stepQueries = routine.stepsRaw.split("\n").filter { it.isNotBlank() }
            for (sq in stepQueries) {
                // sendMessage returns right after launching its own coroutine, so steps do not
                // wait for replies: three steps are sent at 0, 1.2 and 2.4 seconds.
                sendMessage(sq.trim())
                delay(1200) // Give each step time before sending the next
            }
        }
    }

    fun addMemory(title: String, content: String, category: String = "personal") {
        viewModelScope.launch {
            // Category defaults to "personal" when the caller gives none.
            repository.saveMemory(MemoryItemEntity(title = title, content = content, category = category))
        }
    }

    fun deleteMemory(id: Long) {
        viewModelScope.launch { repository.deleteMemory(id) }
    }

    fun clearAllMemories() {
        viewModelScope.launch { repository.clearAllMemories() }
    }

    fun clearStatusMessage() {
        _systemStatusMessage.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // Raises the cancel flag, stops the service, then releases the voice and agentic managers.
        _taskCancelled = true
        SynapseTaskService.stop(getApplication())
        voiceManager.release()
        agenticManager.destroy()
    }
}
