/*
 * Turns a user query into an assistant reply and an optional device action, either through one of
 * three remote chat APIs or through a fixed on-device reply engine. processQuery detects an intent
 * from the query first. When an active key with a non-blank API key is present, it builds a system
 * instruction from the personality prompt, up to five memories and optional agentic-mode tool
 * text, then calls the provider method chosen by the key's provider. Each provider method sends
 * the history plus the query over one shared OkHttp client and returns the reply text, or throws
 * on an HTTP error. A missing key or any exception leads to executeLocalEngine, and testConnection
 * reuses the same provider methods with an empty history.
 */
package com.miviren.synapse.data.ai

import com.miviren.synapse.data.local.ApiKeyConfigEntity
import com.miviren.synapse.data.local.ChatMessageEntity
import com.miviren.synapse.data.local.MemoryItemEntity
import com.miviren.synapse.data.model.ActionType
import com.miviren.synapse.data.model.DeviceAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Keeps no per-query state; its only fields are the HTTP client and the media type, which every
 * request method reuses.
 */
class AiService {

    /**
     * A single reply may wait up to 120 seconds for data, while connecting and sending are each
     * limited to 60. Hitting a limit throws, which processQuery turns into a local fallback and
     * testConnection into a failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The shared body type for every POST; the charset parameter makes toRequestBody encode the
     * JSON as UTF-8.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Processes a natural language query.
     * Optionally calls remote APIs if key is available, otherwise falls back to on-device logic.
     */
    suspend fun processQuery(
        query: String,
        activeKey: ApiKeyConfigEntity?,
        personalityPrompt: String,
        memories: List<MemoryItemEntity>,
        isAgenticModeEnabled: Boolean = false,
        isShizukuAvailable: Boolean = false,
        isAccessibilityAvailable: Boolean = false,
        chatHistory: List<ChatMessageEntity> = emptyList()
    ): AiResult = withContext(Dispatchers.IO) {
        // Detected before the key check so the same result serves three cases: the offline path,
        // the exception fallback, and a remote reply that carries no parsable action.
        val directAction = ActionParser.detectIntent(query)

        // A key entry whose apiKey is blank is treated the same as having no key, so no network
        // call is made.
        if (activeKey == null || activeKey.apiKey.isBlank()) {
            // Offline Local Engine Fallback
            return@withContext executeLocalEngine(query, directAction, personalityPrompt, memories)
        }

        // Build dynamic system prompt
        val memoryContext = if (memories.isNotEmpty()) {
            "\nStored User Memory Context:\n" + memories.take(5).joinToString("\n") { "- ${it.title}: ${it.content}" }
        } else ""

        // These two flags only change wording inside the agentic instructions and are read nowhere
        // else, so they have no effect when agentic mode is off.
        val accessibilityStatus = if (isAccessibilityAvailable) "Available" else "Unavailable"
        val shizukuStatus = if (isShizukuAvailable) "Available" else "Unavailable"

        // When agentic mode is off this is empty, and the model is told nothing about the shell or
        // accessibility command formats. Commands in the agentic fence format are removed from the
        // displayed reply by the cleanup below.
        val agenticInstructions = if (isAgenticModeEnabled) {
            """
            
            [ELEVATED CAPABILITY: AUTONOMOUS AGENTIC MODE ACTIVE]
            You possess full autonomous on-device control capabilities. You can see everything on screen,
            tap buttons, scroll, type text, navigate apps, and perform system operations independently.

            ═══ EXTENSION STATUS ═══
            - ADB Shell (Shizuku): $shizukuStatus
            - Accessibility Service: $accessibilityStatus
            If the user asks you to perform a task that requires an Unavailable extension, tell the user in plain text to enable it in the Synapse Settings, and do not execute an action.

            ═══ PRIMARY TOOLS: Accessibility Service (use these for ALL UI interaction) ═══
            These are your eyes and hands. If Accessibility is Available, use these tools to interact with the device:
            
            READING THE SCREEN:
            - accessibility_dump_screen: Get full JSON of all visible UI elements with text, IDs, bounds, clickable/editable state.

            INTERACTING WITH UI:
            - accessibility_find_and_click <text_or_id>: Find and click a UI element by visible text or resource ID (e.g., accessibility_find_and_click Update).
            - accessibility_tap <x> <y>: Tap at exact screen coordinates.
            - accessibility_input_text <text>: Type into the currently focused editable field.
            - accessibility_scroll_down: Scroll down on the active scrollable view.
            - accessibility_scroll_up: Scroll up on the active scrollable view.
            - accessibility_swipe <x1> <y1> <x2> <y2> [duration_ms]: Custom swipe gesture.

            NAVIGATION:
            - accessibility_press_back: Navigate back
            - accessibility_press_home: Go to home screen
            - accessibility_press_recents: Open recent apps

            ═══ SECONDARY TOOLS: ADB Shell (use ONLY for system-level operations) ═══
            If ADB Shell is Available, use these for system settings or launching apps:
            - am start -n <package>/<activity> or am start -a <action>: Launch an app/activity
            - am force-stop <package>: Force-close an application
            - settings put system/secure/global <key> <value>: Modify system settings
            - svc wifi enable/disable: Toggle WiFi
            - dumpsys battery / dumpsys display / dumpsys audio: Query system state
            - input keyevent <code>: Hardware keys (24=VOL_UP, 25=VOL_DOWN)

            ═══ STRATEGY FOR TASKS vs QUERIES ═══
            - For QUERIES (answering questions, chatting): Give a clean text response. Do not execute actions.
            - For TASKS (doing things on the device): You decide if you need to access the screen content or run ADB commands. 
            - If you issue a command, the system will execute it and return the result to you silently in the background. YOU will receive the output, and YOU must decide what to do next.
            - You can continue issuing commands one-by-one until the task is complete.
            - If you are done, just output text and stop issuing commands. Do NOT issue unnecessary commands like dump_screen unless you specifically need to see the screen to continue a task.

            When executing an action, append your command formatted as:
            ```agentic
            {"action":"shell", "cmd":"accessibility_dump_screen", "reasoning":"Reading current screen state"}
            ```
            """.trimIndent()
        } else ""

        // In agentic mode OPEN_APP and WEB_SEARCH are left out and the model is pointed at shell
        // launches instead; the other eight types are listed in both modes.
        val standardActionsList = if (isAgenticModeEnabled) {
            "CALL, SMS, ALARM, TIMER, WEATHER, REMINDER, NOTE, CALENDAR. " +
            "(NOTE: Do NOT use OPEN_APP or WEB_SEARCH. To open apps or browse, you MUST use 'am start' shell commands " +
            "so you can retain accessibility control and complete the task)."
        } else {
            "CALL, SMS, ALARM, TIMER, OPEN_APP, WEATHER, REMINDER, NOTE, CALENDAR, WEB_SEARCH."
        }

        // trimIndent runs on the finished string after interpolation, so the common indentation is
        // measured across the inserted personality prompt, memory lines and agentic text too. An
        // empty memory context or agentic block leaves a blank line in its place.
        val systemInstruction = """
            $personalityPrompt
            You are SYNAPSE, an autonomous personal assistant for Android powered by the SYNAPSE architecture.
            You can converse naturally, or propose device actions when requested.
            $memoryContext
            $agenticInstructions
            
            Available standard action types: $standardActionsList
            If the user asks to perform a standard action, append:
            ```action
            {"type":"CALL","target":"person or number","payload":""}
            ```
            Otherwise just answer conversationally. Keep responses concise and focused.
        """.trimIndent()

        // Any exception from the provider call, JSON parsing or cleanup is caught here, so network
        // and HTTP failures produce an AiResult instead of propagating from processQuery.
        return@withContext try {
            // The provider name is compared in upper case, so "gemini" and "Gemini" both select
            // the Gemini call; any name other than the three listed goes through the OpenAI-style
            // call.
            val responseText = when (activeKey.provider.uppercase()) {
                "OPENAI" -> callOpenAi(query, systemInstruction, activeKey, chatHistory)
                "ANTHROPIC" -> callAnthropic(query, systemInstruction, activeKey, chatHistory)
                "GEMINI" -> callGemini(query, systemInstruction, activeKey, chatHistory)
                else -> callOpenAi(query, systemInstruction, activeKey, chatHistory)
            }

            // An action parsed from the model's reply wins over the one detected from the query;
            // the query's intent is used only when the reply yields none.
            val action = (ActionParser.parseJsonAction(responseText) ?: directAction)

            // Strip all action, agentic and adb blocks from the display reply
            var cleanReply = responseText
            // The lazy match ends each block at its first closing fence, so two separate blocks
            // are removed one by one and the text between them is kept. The tag is matched
            // case-insensitively.
            cleanReply = cleanReply.replace(Regex("```(?:action|agentic|adb)[\\s\\S]*?```", RegexOption.IGNORE_CASE), "").trim()
            // Also strip inline shell-action JSON blobs the model may output
            if (cleanReply.contains("\"action\"") && cleanReply.contains("\"cmd\"")) {
                // Removes only brace pairs that contain no nested braces and hold "action":
                // "shell". The contains checks above are case-sensitive, so this case-insensitive
                // pattern runs only when both quoted keys appear in lower case.
                cleanReply = cleanReply.replace(Regex("\\{[^{}]*\"action\"\\s*:\\s*\"shell\"[^{}]*\\}", RegexOption.IGNORE_CASE), "").trim()
            }

            // If stripping leaves nothing, as when the reply was only an action block, a fixed
            // acknowledgement is shown instead.
            AiResult(
                replyText = cleanReply.ifEmpty { "Right away, sir." },
                detectedAction = action,
                isLocalFallback = false
            )
        } catch (e: Exception) {
            // The fallback reuses the query's detected intent, so an action named in the query
            // still comes back after the remote call fails. The alert shows the provider and at
            // most the first 60 characters of the error message.
            val fallbackRes = executeLocalEngine(query, directAction, personalityPrompt, memories)
            fallbackRes.copy(
                replyText = fallbackRes.replyText + "\n\n[System Alert: Remote ${activeKey.provider} API failed: ${e.message?.take(60)}. Handled via on-device core.]",
                isLocalFallback = true,
                error = e.message
            )
        }
    }

    /**
     * On-device execution engine falling back when remote API credentials are missing or fail.
     */
    private fun executeLocalEngine(
        query: String,
        action: DeviceAction?,
        personalityPrompt: String,
        memories: List<MemoryItemEntity>
    ): AiResult {
        // If a direct action is detected, return a confirmation for it
        if (action != null) {
            // Each reply only describes the action; nothing in this method performs it, and the
            // returned AiResult carries the action for the caller to act on.
            val reply = when (action.type) {
                ActionType.CALL -> "Understood. Preparing to place a call to ${action.target}. Please confirm to proceed."
                ActionType.SMS -> "Understood. Ready to send message to ${action.target}: \"${action.payload}\". Confirm below."
                ActionType.ALARM -> "Alarm set for ${action.target}. Standing by."
                ActionType.TIMER -> "Timer configured for ${action.target}. Initiating countdown."
                ActionType.OPEN_APP -> "Launching ${action.target} on your device."
                ActionType.WEATHER -> "Checking current meteorological conditions for ${action.target}."
                ActionType.REMINDER -> "Reminder recorded: \"${action.target}\"."
                ActionType.NOTE -> "Note stored securely in local memory: \"${action.target}\"."
                ActionType.CALENDAR -> "Opening calendar entry for ${action.target}."
                ActionType.WEB_SEARCH -> "Querying search results for \"${action.target}\"."
                // The agentic case reads title and description rather than target.
                ActionType.AGENTIC_ADB -> "Native ADB Agent Action staged: ${action.title}. (${action.description})"
                else -> "Executing requested operation."
            }
            // When an action is present, the conversational branches below are never reached.
            return AiResult(
                replyText = reply,
                detectedAction = action,
                isLocalFallback = true
            )
        }

        // Default conversational local fallback
        val q = query.trim().lowercase()
        // Branches are checked in order, so the first match wins. "hi" must stand as a word, so
        // words such as "this" or "which" do not get the greeting.
        val text = when {
            // Example: "hello, who are you" gets the identity reply, because this branch is
            // checked before the greeting branch.
            q.contains("who are you") || q.contains("your name") ->
                "I am SYNAPSE, your native AI personal assistant. I can execute calls, texts, alarms, routines, and answer questions. Connect your Gemini or OpenAI API key in Settings for expanded generative intelligence."
            // The query is already lower-cased, so "Hi there" also matches the word pattern.
            q.contains("hello") || Regex("\\bhi\\b").containsMatchIn(q) || q.contains("hey synapse") ->
                "Greetings. All systems nominal and ready for your command, sir. How may I assist you today?"
            // "status" is a plain substring, so "what's the status of my alarm" gets the
            // diagnostics reply.
            q.contains("how are you") || q.contains("status") ->
                "Diagnostics running at optimal efficiency. Neural and device integration pipelines are active."
            q.contains("help") || q.contains("what can you do") ->
                "I can manage communications (call, text), configure system utilities (alarms, timers, notes), run automated routines, and bridge to frontier AI models."
            // Example: "thanks for the help" matches "help" in the branch above first, so it
            // receives the capability list rather than this reply.
            q.contains("thank") ->
                "Always at your service, sir."
            else ->
                "I have processed your query: \"$query\". To enable open-ended reasoning and deep conversational answers, please add your Google Gemini or OpenAI API key in Settings -> API Keys."
        }

        // detectedAction is null on this path, so a conversational fallback never carries a device
        // action. The last branch quotes the query as typed, before trimming and lower-casing.
        return AiResult(
            replyText = text,
            detectedAction = null,
            isLocalFallback = true
        )
    }

    // --- API Client Implementations ---

    private fun callGemini(query: String, systemInstruction: String, keyConfig: ApiKeyConfigEntity, history: List<ChatMessageEntity>): String {
        // Exactly one stored model name is swapped for another before use; every other name passes
        // through unchanged. A blank name then falls back to the default on the next line.
        val migratedModel = if (keyConfig.modelName == "gemini-2.5-flash") "gemini-3.6-flash" else keyConfig.modelName
        val model = if (migratedModel.isBlank()) "gemini-3.6-flash" else migratedModel
        // Gemini takes the key as a URL query parameter rather than a header. It is trimmed so
        // pasted whitespace does not break the request.
        // A key's baseUrl replaces the default Google address when set.
        val root = keyConfig.baseUrl.ifBlank { "https://generativelanguage.googleapis.com/v1beta" }.trimEnd('/')
        // Example: root "…/v1beta", model M and key K give
        // "…/v1beta/models/M:generateContent?key=K".
        val url = "$root/models/$model:generateContent?key=${keyConfig.apiKey.trim()}"

        // The Gemini format uses the roles "user" and "model", and carries the system instruction
        // in its own systemInstruction field rather than as a message.
        val bodyJson = JSONObject().apply {
            val contentsArray = JSONArray()
            history.forEach { msg ->
                // Skip the incoming query if it's already the last message in history to prevent duplication
                if (msg.text != query || msg != history.last()) {
                    contentsArray.put(JSONObject().apply {
                        // Any sender other than "synapse" is sent as the user.
                        put("role", if (msg.sender == "synapse") "model" else "user")
                        put("parts", JSONArray().put(JSONObject().put("text", msg.text)))
                    })
                }
            }
            contentsArray.put(JSONObject().apply {
                put("role", "user")
                put("parts", JSONArray().put(JSONObject().put("text", query)))
            })
            put("contents", contentsArray)
            put("systemInstruction", JSONObject().apply {
                put("parts", JSONArray().put(JSONObject().put("text", systemInstruction)))
            })
            put("generationConfig", JSONObject().apply {
                // The OpenAI body uses the same temperature; the Anthropic body sets none.
                put("temperature", 0.7)
            })
        }

        val req = Request.Builder()
            .url(url)
            .post(bodyJson.toString().toRequestBody(jsonMediaType))
            .build()

        // use closes the response even when the code below throws. The body string is read once
        // and serves both the error path and the success path.
        client.newCall(req).execute().use { res ->
            val rawBody = res.body?.string() ?: ""
            if (!res.isSuccessful) {
                // optString returns an empty string when "message" is missing, so an error object
                // without a message gives an empty detail. The raw body is used only when there is
                // no error object or the body is not JSON.
                val detail = try { JSONObject(rawBody).optJSONObject("error")?.optString("message") ?: rawBody } catch (e: Exception) { rawBody }
                throw RuntimeException("Gemini HTTP ${res.code}: $detail")
            }
            // A successful response whose body is not JSON throws here, and processQuery handles
            // that as a failed call.
            val json = JSONObject(rawBody)
            val candidates = json.optJSONArray("candidates")
            val firstCand = candidates?.optJSONObject(0)
            val content = firstCand?.optJSONObject("content")
            val parts = content?.optJSONArray("parts")
            // Only the first part of the first candidate is read. The fallback text appears only
            // when an earlier element is missing; a part without "text" gives an empty string,
            // which processQuery replaces with its default acknowledgement.
            return parts?.optJSONObject(0)?.optString("text") ?: "No response from Gemini."
        }
    }

    private fun callOpenAi(query: String, systemInstruction: String, keyConfig: ApiKeyConfigEntity, history: List<ChatMessageEntity>): String {
        // A trailing slash is added only when missing, so "…/v1" and "…/v1/" both become
        // "…/v1/chat/completions". A stored URL that already ends with the path is used as it is.
        val baseUrl = keyConfig.baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        val endpoint = if (keyConfig.baseUrl.endsWith("chat/completions")) keyConfig.baseUrl else "${baseUrl}chat/completions"
        val model = keyConfig.modelName.ifBlank { "gpt-4o-mini" }

        // The system instruction goes first as a system message, then the history, then the query
        // as the last user message. History is filtered by the same last-entry rule as in
        // callGemini.
        val bodyJson = JSONObject().apply {
            put("model", model)
            val messages = JSONArray().apply {
                put(JSONObject().apply {
                    put("role", "system")
                    put("content", systemInstruction)
                })
                history.forEach { msg ->
                    if (msg.text != query || msg != history.last()) {
                        put(JSONObject().apply {
                            put("role", if (msg.sender == "synapse") "assistant" else "user")
                            put("content", msg.text)
                        })
                    }
                }
                put(JSONObject().apply {
                    put("role", "user")
                    put("content", query)
                })
            }
            put("messages", messages)
            put("temperature", 0.7)
        }

        // The key is trimmed before being sent as a bearer token.
        val req = Request.Builder()
            .url(endpoint)
            .addHeader("Authorization", "Bearer ${keyConfig.apiKey.trim()}")
            .addHeader("Content-Type", "application/json")
            .post(bodyJson.toString().toRequestBody(jsonMediaType))
            .build()

        client.newCall(req).execute().use { res ->
            val rawBody = res.body?.string() ?: ""
            if (!res.isSuccessful) {
                // Same error handling as callGemini; the provider name in the message appears in
                // the alert built by processQuery.
                val detail = try { JSONObject(rawBody).optJSONObject("error")?.optString("message") ?: rawBody } catch (e: Exception) { rawBody }
                throw RuntimeException("OpenAI HTTP ${res.code}: $detail")
            }
            val json = JSONObject(rawBody)
            val choices = json.optJSONArray("choices")
            val message = choices?.optJSONObject(0)?.optJSONObject("message")
            // Only the first choice is read; a message without a content key yields an empty
            // string rather than the fallback text.
            return message?.optString("content") ?: "No response from model."
        }
    }

    private fun callAnthropic(query: String, systemInstruction: String, keyConfig: ApiKeyConfigEntity, history: List<ChatMessageEntity>): String {
        val baseUrl = keyConfig.baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        // A base URL that already ends in "messages" is used unchanged; otherwise "messages" is
        // added after one trailing slash, so "…/v1" becomes "…/v1/messages".
        val endpoint = if (keyConfig.baseUrl.endsWith("messages")) keyConfig.baseUrl else "${baseUrl}messages"
        val model = keyConfig.modelName.ifBlank { "claude-3-5-sonnet-20241022" }

        // Every request caps the reply at 1024 tokens, and the system instruction is a top-level
        // field rather than a message.
        val bodyJson = JSONObject().apply {
            put("model", model)
            put("max_tokens", 1024)
            put("system", systemInstruction)
            val messages = JSONArray()
            history.forEach { msg ->
                if (msg.text != query || msg != history.last()) {
                    messages.put(JSONObject().apply {
                        put("role", if (msg.sender == "synapse") "assistant" else "user")
                        put("content", msg.text)
                    })
                }
            }
            messages.put(JSONObject().apply {
                put("role", "user")
                put("content", query)
            })
            put("messages", messages)
        }

        // The trimmed key goes in the x-api-key header, and every request sends the same fixed
        // anthropic-version value.
        val req = Request.Builder()
            .url(endpoint)
            .addHeader("x-api-key", keyConfig.apiKey.trim())
            .addHeader("anthropic-version", "2023-06-01")
            .addHeader("Content-Type", "application/json")
            .post(bodyJson.toString().toRequestBody(jsonMediaType))
            .build()

        client.newCall(req).execute().use { res ->
            val rawBody = res.body?.string() ?: ""
            if (!res.isSuccessful) {
                val detail = try { JSONObject(rawBody).optJSONObject("error")?.optString("message") ?: rawBody } catch (e: Exception) { rawBody }
                throw RuntimeException("Anthropic HTTP ${res.code}: $detail")
            }
            val json = JSONObject(rawBody)
            val contentArr = json.optJSONArray("content")
            val firstBlock = contentArr?.optJSONObject(0)
            // Only the first content block is read, so text in later blocks is dropped; a first
            // block without "text" yields an empty string.
            return firstBlock?.optString("text") ?: "No response from Anthropic."
        }
    }

    /**
     * Tests the connection of the provided API credentials.
     */
    suspend fun testConnection(provider: String, apiKey: String, baseUrl: String, model: String): Result<String> = withContext(Dispatchers.IO) {
        // A blank key is rejected before any request is made.
        if (apiKey.isBlank()) return@withContext Result.failure(Exception("API Key cannot be empty."))
        // This config exists only for this call. The test prompt and an empty history go through
        // the same provider methods processQuery uses, so URL building, headers and error messages
        // behave the same way.
        val tempConfig = ApiKeyConfigEntity(
            id = "test", provider = provider, nickname = "Test", apiKey = apiKey, baseUrl = baseUrl, modelName = model, isActive = false
        )
        try {
            // The provider choice matches processQuery, including sending unknown providers
            // through the OpenAI-style call.
            val result = when (provider.uppercase()) {
                "OPENAI" -> callOpenAi("Respond with 'OK'", "You are a test validator.", tempConfig, emptyList())
                "ANTHROPIC" -> callAnthropic("Respond with 'OK'", "You are a test validator.", tempConfig, emptyList())
                "GEMINI" -> callGemini("Respond with 'OK'", "You are a test validator.", tempConfig, emptyList())
                else -> callOpenAi("Respond with 'OK'", "You are a test validator.", tempConfig, emptyList())
            }
            // Any successful reply counts as verified, whether or not it says OK; at most its
            // first 40 characters are shown.
            Result.success("Connection verified! Response: ${result.take(40)}")
        } catch (e: Exception) {
            // HTTP errors, timeouts and JSON parse failures all come back as a failure carrying
            // the original exception.
            Result.failure(e)
        }
    }
}
