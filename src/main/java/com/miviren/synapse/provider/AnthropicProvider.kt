/*
 * Turns the envelopes and tool specs into one Messages API JSON body, POSTs it, and waits for the
 * whole reply rather than streaming it. It then replays the reply as chunks. The flow is cold, so
 * nothing is sent until it is collected. Each collection builds and sends a new request, and all
 * collections share the one HTTP client.
 */
package com.miviren.synapse.provider

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls the Anthropic Messages API once per chat and emits the reply as chunks: one per content
 * block, then one with the finish reason and usage. An HTTP error is thrown.
 */
class AnthropicProvider(
    private val apiKey: String,
    private val model: String,
    private val baseUrl: String = "https://api.anthropic.com/v1/"
) : ByokProvider {
    /**
     * The 120-second read timeout has to cover the wait for the entire non-streamed reply.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    override suspend fun chat(
        messages: List<Envelope>,
        tools: List<ToolSpec>
    ): Flow<Chunk> = flow {
        val bodyJson = JSONObject().apply {
            put("model", model)
            // This is a fixed cap on reply tokens. A reply that reaches it comes back with
            // stop_reason max_tokens, which maps to LENGTH below.
            put("max_tokens", 1024)
            // SYSTEM envelopes go to the separate system field; the rest keep their order.
            val system = messages.filter { it.role == Role.SYSTEM }.joinToString("\n\n") { it.text }
            // For example, SYSTEM texts "A" and "B" become the system value "A\n\nB". With no
            // SYSTEM envelopes the field is left out.
            if (system.isNotEmpty()) put("system", system)
            put("messages", JSONArray().apply {
                messages.filter { it.role != Role.SYSTEM }.forEach { msg ->
                    put(JSONObject().apply {
                        // Every role other than ASSISTANT is sent as user.
                        put("role", if (msg.role == Role.ASSISTANT) "assistant" else "user")
                        // With no attachments the content is a plain string. Otherwise it is an
                        // array of image blocks in attachment order, followed by one text block.
                        if (msg.attachments.isEmpty()) put("content", msg.text) else put("content", JSONArray().apply {
                            msg.attachments.forEach { a ->
                                put(JSONObject().put("type", "image").put("source", JSONObject()
                                    .put("type", "base64").put("media_type", a.mimeType).put("data", a.base64Data)))
                            }
                            put(JSONObject().put("type", "text").put("text", msg.text))
                        })
                    })
                }
            })
            // Each jsonSchema must be JSON object text. If it is not, the JSONObject constructor
            // throws and the flow fails before any request is made.
            if (tools.isNotEmpty()) put("tools", JSONArray().apply {
                tools.forEach { put(JSONObject().put("name", it.name).put("description", it.description).put("input_schema", JSONObject(it.jsonSchema))) }
            })
        }

        // Trailing slashes are trimmed so the default base URL yields .../v1/messages with no
        // doubled slash.
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/messages")
            .addHeader("x-api-key", apiKey.trim())
            .addHeader("anthropic-version", "2023-06-01")
            .post(bodyJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        // execute() blocks the thread, and flowOn(Dispatchers.IO) runs it off the collector's
        // dispatcher. use closes the response after the body is read.
        val json = client.newCall(req).execute().use { res ->
            val rawBody = res.body.string()
            if (!res.isSuccessful) {
                // The thrown message prefers error.message from a JSON error body. It falls back
                // to the raw body when that field is absent or the body is not JSON.
                val detail = try { JSONObject(rawBody).optJSONObject("error")?.optString("message") ?: rawBody } catch (e: Exception) { rawBody }
                throw RuntimeException("Anthropic HTTP ${res.code}: $detail")
            }
            JSONObject(rawBody)
        }

        // A missing content array emits no content chunks, only the final chunk.
        val content = json.optJSONArray("content") ?: JSONArray()
        for (i in 0 until content.length()) {
            val block = content.getJSONObject(i)
            // Blocks of any other type are skipped. A tool_use block becomes one complete delta
            // carrying its id, its name and its whole input serialized as JSON text.
            when (block.optString("type")) {
                "text" -> emit(Chunk(text = block.optString("text")))
                "tool_use" -> emit(Chunk(toolCallDelta = ToolCallDelta(block.optString("id"), block.optString("name"), block.optJSONObject("input")?.toString())))
            }
        }
        // A missing or unrecognized stop_reason leaves finishReason null.
        val finishReason = when (json.optString("stop_reason")) {
            "end_turn", "stop_sequence" -> FinishReason.STOP
            "max_tokens" -> FinishReason.LENGTH
            "tool_use" -> FinishReason.TOOL_CALL
            "refusal" -> FinishReason.SAFETY
            else -> null
        }
        // An absent usage object gives null, and a missing count inside it reads as 0.
        val usage = json.optJSONObject("usage")?.let { Usage(it.optInt("input_tokens"), it.optInt("output_tokens")) }
        // This final chunk is emitted after the content chunks even when both of its values are
        // null.
        emit(Chunk(finishReason = finishReason, usage = usage))
    }.flowOn(Dispatchers.IO)
}
