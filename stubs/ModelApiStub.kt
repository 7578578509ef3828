/*
 * A stand-in for the remote model APIs (OpenAI-style chat/completions, Anthropic messages, Gemini
 * generateContent), which cannot be reached here. Not part of the app: a local HTTP server on
 * 127.0.0.1 that a key's baseUrl can point at, serving each endpoint at its root. Each request is answered in its provider's response
 * shape with the text of its last user message echoed back, or with the provider's error shape and
 * HTTP 401 when it does not carry the key the server was started with.
 */
package com.miviren.synapse.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.Collections

class ModelApiStub(private val apiKey: String) {

    private val server = MockWebServer()

    /** The body of each POST received, in order. */
    val bodies: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Root address; AiService appends chat/completions, messages or models/<model>:generateContent. */
    val baseUrl: String get() = server.url("/").toString()

    fun start(): ModelApiStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = server.close()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (request.method != "POST") return json(405, error("Only POST is served"))
        val body = JSONObject(request.body?.utf8() ?: "{}").also { bodies.add(it.toString()) }
        return when {
            path == "/chat/completions" -> {
                if (request.headers["Authorization"] != "Bearer $apiKey") return json(401, error("Incorrect API key provided"))
                val reply = lastUserText(body.optJSONArray("messages")) { it.optString("content") }
                json(200, JSONObject().put("choices", JSONArray().put(JSONObject()
                    .put("index", 0)
                    .put("message", JSONObject().put("role", "assistant").put("content", reply))
                    .put("finish_reason", "stop"))))
            }
            path == "/messages" -> {
                if (request.headers["x-api-key"] != apiKey) return json(401, error("invalid x-api-key"))
                val reply = lastUserText(body.optJSONArray("messages")) { it.optString("content") }
                json(200, JSONObject()
                    .put("type", "message")
                    .put("role", "assistant")
                    .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", reply)))
                    .put("stop_reason", "end_turn")
                    .put("usage", JSONObject().put("input_tokens", words(body.toString())).put("output_tokens", words(reply))))
            }
            path.matches(Regex("/models/[^/]+:generateContent")) -> {
                if (request.url.queryParameter("key") != apiKey) return json(401, error("API key not valid. Please pass a valid API key."))
                val reply = lastUserText(body.optJSONArray("contents")) {
                    it.optJSONArray("parts")?.optJSONObject(0)?.optString("text").orEmpty()
                }
                json(200, JSONObject().put("candidates", JSONArray().put(JSONObject()
                    .put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", reply))))
                    .put("finishReason", "STOP"))))
            }
            else -> json(404, error("No such endpoint: $path"))
        }
    }

    /** The text of the last user entry in [messages], read by [text]; "" when there is none. */
    private fun lastUserText(messages: JSONArray?, text: (JSONObject) -> String): String {
        if (messages == null) return ""
        for (i in messages.length() - 1 downTo 0) {
            val message = messages.optJSONObject(i) ?: continue
            if (message.optString("role") == "user") return text(message)
        }
        return ""
    }

    private fun words(text: String): Int = text.split(Regex("\\s+")).count { it.isNotEmpty() }

    private fun error(message: String): JSONObject = JSONObject().put("error", JSONObject().put("message", message))

    private fun json(code: Int, body: JSONObject): MockResponse =
        MockResponse(code, headersOf("Content-Type", "application/json"), body.toString())
}
