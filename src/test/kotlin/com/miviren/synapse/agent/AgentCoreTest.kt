/*
 * Tests the journaled agent loop. AgentLoop takes a task through the accepted, planned, validated,
 * executed and verified states, and appends each TaskEvent to a Room-backed TaskJournal, so a task
 * can be rebuilt or resumed from its stored events alone. Verification goes through a
 * CompositeVerifier whose vision part calls an Anthropic-style provider pointed at a
 * MockWebServer. Tests therefore queue the model's YES or NO replies in the order the loop will
 * ask. Other tests cover the guardrail refusing a step, the provider's request and response
 * mapping, sweeping journal tasks that cannot be rebuilt, and injecting screen state into prompts.
 */
package com.miviren.synapse.agent

import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.miviren.synapse.adb.ShizukuManager
import com.miviren.synapse.adb.SynapseAccessibilityManager
import com.miviren.synapse.adb.SynapseAccessibilityService
import com.miviren.synapse.context.ContextManager
import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.TaskBudget
import com.miviren.synapse.core.TaskEvent
import com.miviren.synapse.core.TaskState
import com.miviren.synapse.core.TextEvidence
import com.miviren.synapse.core.ToolCall
import com.miviren.synapse.core.UserIntent
import com.miviren.synapse.data.local.AppDatabase
import com.miviren.synapse.journal.JournalEventEntity
import com.miviren.synapse.journal.TaskJournal
import com.miviren.synapse.provider.AnthropicProvider
import com.miviren.synapse.provider.Envelope
import com.miviren.synapse.provider.FinishReason
import com.miviren.synapse.provider.Role
import com.miviren.synapse.provider.ToolCallDelta
import com.miviren.synapse.provider.ToolSpec
import com.miviren.synapse.provider.Usage
import com.miviren.synapse.safety.GuardrailValidator
import com.miviren.synapse.safety.PrintActionLogger
import com.miviren.synapse.stubs.ShizukuServerStub
import com.miviren.synapse.tool.Tool
import com.miviren.synapse.tool.ToolBrokerImpl
import com.miviren.synapse.tool.impl.AdbShellTool
import com.miviren.synapse.verifier.CompositeVerifier
import com.miviren.synapse.verifier.HeuristicVerifier
import com.miviren.synapse.verifier.VisionVerifier
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentCoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * allowMainThreadQueries lets the runBlocking tests call the DAO directly from the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val journal = TaskJournal(db.journalDao())
    /**
     * Started when the test instance is built, so each test gets its own server, which tearDown
     * closes.
     */
    private val server = MockWebServer().apply { start() }
    private val intent = UserIntent("show the kernel name")
    private val budget = TaskBudget(5, 60_000)

    @After
    fun tearDown() {
        db.close()
        server.close()
        ShizukuServerStub().stop()
    }

    /**
     * Builds a messages-API reply with a single text block. text is spliced raw into the JSON, so
     * callers must escape it themselves, as visionVerifierPassesOnlyOnYes does with its
     * backslash-n.
     */
    private fun reply(text: String) = MockResponse(
        200, body = """{"content":[{"type":"text","text":"$text"}],"stop_reason":"end_turn","usage":{"input_tokens":3,"output_tokens":1}}"""
    )

    /**
     * Each call builds a new verifier on the same server, so queued responses are used up in call
     * order, whichever instance asks.
     */
    private fun vision() = VisionVerifier(AnthropicProvider("sk-test", "claude-test", server.url("/v1/").toString()))

    /** A tool that only counts its calls. */
    private class CountingTool : Tool {
        var calls = 0
        override val spec = ToolSpec("adb_shell", "{}", "Counts its calls")
        // The evidence text carries the running count, so a test can tell which call produced it.
        override suspend fun execute(args: Map<String, String>): Evidence = TextEvidence("ran ${++calls}")
    }

    /**
     * Every loop writes to the test's shared journal, so the records it produces can be read back
     * through journal afterwards.
     */
    private fun loop(vararg tools: Tool) = AgentLoop(
        journal, ToolBrokerImpl(tools.toList()), CompositeVerifier(HeuristicVerifier(), vision()),
        GuardrailValidator(), PrintActionLogger()
    )

    @Test
    fun shellStepRunsThroughShizukuIsVerifiedAndRebuildsFromTheDatabase() = runBlocking {
        // The stub is installed and permission requested before the tool is built, so the shell
        // command really runs.
        ShizukuServerStub().install(context)
        val shizuku = ShizukuManager(context).apply { requestPermission { _, _ -> } }
        // One YES for the single verification request this step makes.
        server.enqueue(reply("YES"))
        val loop = loop(AdbShellTool(shizuku))
        val step = ToolCall("c1", "adb_shell", mapOf("command" to "echo agent-core"))

        loop.startTask("t1", intent, budget)
        loop.step("t1", step)

        // A second TaskJournal over the same DAO rebuilds an equal record from the database alone.
        val record = TaskJournal(db.journalDao()).getTaskRecord("t1")!!
        assertEquals(journal.getTaskRecord("t1"), record)
        assertEquals(TaskState.VERIFIED, record.state)
        assertEquals(intent to budget, record.intent to record.budget)
        assertEquals(listOf(step), record.steps)
        // Sequence numbers run from 0 to 4, one per transition. The executed evidence is the echo
        // output without its trailing newline.
        assertEquals(
            listOf(
                TaskEvent.Accepted("t1", 0, intent, budget), TaskEvent.Planned("t1", 1, step),
                TaskEvent.Validated("t1", 2, step), TaskEvent.Executed("t1", 3, TextEvidence("agent-core")),
                TaskEvent.Verified("t1", 4, true)
            ),
            record.events
        )
        // The verifier made one messages request with the configured key and model and a
        // max_tokens of 1024. Its user content carries the evidence text in quotes.
        val request = server.takeRequest()
        assertEquals("/v1/messages", request.url.encodedPath)
        assertEquals("sk-test" to "2023-06-01", request.headers["x-api-key"] to request.headers["anthropic-version"])
        val body = JSONObject(request.body!!.utf8())
        assertEquals("claude-test" to 1024, body.getString("model") to body.getInt("max_tokens"))
        val message = body.getJSONArray("messages").getJSONObject(0)
        assertEquals("user", message.getString("role"))
        assertTrue(message.getString("content").contains("\"agent-core\""))
    }

    @Test
    fun blockedStepFailsWithoutRunningTheTool() = runBlocking {
        val tool = CountingTool()
        val loop = loop(tool)
        loop.startTask("t2", intent, budget)
        // The guardrail rejects the command right after Planned. No Validated or Executed event is
        // written, the failure reason is recorded, and the tool count stays at zero.
        loop.step("t2", ToolCall("c1", "adb_shell", mapOf("command" to "rm -rf /sdcard")))

        val record = journal.getTaskRecord("t2")!!
        assertEquals(TaskState.FAILED, record.state)
        assertEquals("Blocked by Safety Guardrails", record.lastError)
        assertEquals(listOf("Accepted", "Planned", "Failed"), record.events.map { it::class.simpleName })
        assertEquals(0, tool.calls)
    }

    @Test
    fun resumeRunsTheToolFromValidatedAndOnlyVerifiesFromExecuted() = runBlocking {
        val tool = CountingTool()
        val loop = loop(tool)
        val step = ToolCall("c1", "adb_shell", mapOf("command" to "echo hi"))
        // Both journals stop at Validated; task e also gets an Executed event with stored
        // evidence, so it resumes one state later.
        for (id in listOf("v", "e")) {
            journal.append(TaskEvent.Accepted(id, 0, intent, budget))
            journal.append(TaskEvent.Planned(id, 1, step))
            journal.append(TaskEvent.Validated(id, 2, step))
        }
        journal.append(TaskEvent.Executed("e", 3, TextEvidence("stored")))
        // The first verification, for v, answers YES; the second, for e, answers NO.
        server.enqueue(reply("YES"))
        server.enqueue(reply("NO"))

        // Resuming from Validated runs the tool once, appending Executed at index 3 and Verified
        // at index 4.
        val fromValidated = loop.resume("v")
        assertEquals(1, tool.calls)
        assertEquals(TextEvidence("ran 1"), (fromValidated.events[3] as TaskEvent.Executed).evidence)
        assertEquals(TaskEvent.Verified("v", 4, true), fromValidated.events.last())
        assertEquals(TaskState.VERIFIED, fromValidated.state)

        // Resuming from Executed skips the tool (the count stays 1) and verifies the stored
        // evidence. The NO answer leaves the state at REVERIFY even though a Verified event is
        // appended.
        val fromExecuted = loop.resume("e")
        assertEquals(1, tool.calls)
        assertEquals(listOf("Accepted", "Planned", "Validated", "Executed", "Verified"), fromExecuted.events.map { it::class.simpleName })
        assertEquals(TaskState.REVERIFY, fromExecuted.state)
        // Discards v's request; the next one is e's and carries the stored evidence.
        server.takeRequest()
        assertTrue(server.takeRequest().body!!.utf8().contains("stored"))
    }

    @Test
    fun visionVerifierPassesOnlyOnYes() = runBlocking {
        val evidence = TextEvidence("Linux")
        // A reply of yes with surrounding whitespace passes. A sentence that starts with Yes
        // fails, and a 500 error yields false instead of throwing.
        server.enqueue(reply(" yes\\n"))
        server.enqueue(reply("Yes, it did."))
        server.enqueue(MockResponse(500, body = """{"error":{"message":"overloaded"}}"""))
        assertTrue(vision().verify(evidence, intent))
        assertFalse(vision().verify(evidence, intent))
        assertFalse(vision().verify(evidence, intent))
    }

    @Test
    fun providerSendsSystemApartAndEmitsToolCallFinishAndUsage() = runBlocking {
        server.enqueue(MockResponse(200, body = """{"content":[{"type":"tool_use","id":"tu1","name":"adb_shell","input":{"command":"wm size"}}],
            "stop_reason":"tool_use","usage":{"input_tokens":12,"output_tokens":7}}"""))
        val chunks = AnthropicProvider("sk-test", "claude-test", server.url("/v1").toString())
            .chat(listOf(Envelope(Role.SYSTEM, "be brief"), Envelope(Role.USER, "size?"), Envelope(Role.ASSISTANT, "ok")), emptyList()).toList()

        // A tool_use block becomes a ToolCallDelta whose arguments are the input object as JSON
        // text. The last chunk carries TOOL_CALL and the input and output token counts.
        assertEquals(ToolCallDelta("tu1", "adb_shell", """{"command":"wm size"}"""), chunks[0].toolCallDelta)
        assertEquals(FinishReason.TOOL_CALL to Usage(12, 7), chunks.last().finishReason to chunks.last().usage)
        val body = JSONObject(server.takeRequest().body!!.utf8())
        // The system envelope goes into the top-level system field, leaving only the user and
        // assistant messages, in their original order.
        assertEquals("be brief", body.getString("system"))
        val messages = body.getJSONArray("messages")
        assertEquals(listOf("user", "assistant"), (0 until messages.length()).map { messages.getJSONObject(it).getString("role") })
    }

    @Test
    fun sweepOrphansRemovesOnlyTasksThatCannotBeRebuilt() = runBlocking {
        val dao = db.journalDao()
        journal.append(TaskEvent.Accepted("kept", 0, intent, budget))
        // Has an event but no Accepted, so the task cannot be rebuilt.
        journal.append(TaskEvent.Planned("noAccepted", 1, ToolCall("c", "adb_shell", emptyMap())))
        journal.append(TaskEvent.Accepted("badRow", 0, intent, budget))
        // Replaces badRow's only event with a payload whose type names no known event, so the row
        // cannot be decoded.
        dao.deleteEventsForTask("badRow")
        dao.insertEvent(JournalEventEntity(taskId = "badRow", seqNo = 0, eventType = "Accepted", payloadJson = "{\"type\":\"gone\"}"))

        // Two tasks are swept, noAccepted and badRow. Only kept survives, and it still rebuilds as
        // ACCEPTED.
        assertEquals(2, journal.sweepOrphans())
        assertEquals(listOf("kept"), dao.getAllTaskIds())
        assertEquals(TaskState.ACCEPTED, journal.getTaskRecord("kept")!!.state)
    }

    @Test
    fun injectContextAppendsScreenStateToTheLastUserEnvelopeOnly() = runBlocking {
        val service = Robolectric.setupService(SynapseAccessibilityService::class.java)
        // The protected onServiceConnected is invoked reflectively so the accessibility manager
        // sees a connected service.
        SynapseAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo().apply {
            packageName = "com.example.mail"
            text = "Inbox"
        })
        // There are two user envelopes; only the later one, at index 2, should gain the screen
        // state.
        val envelopes = listOf(
            Envelope(Role.SYSTEM, "sys"), Envelope(Role.USER, "first"),
            Envelope(Role.USER, "open inbox"), Envelope(Role.ASSISTANT, "ok")
        )

        val result = ContextManager(SynapseAccessibilityManager(context)).injectContext(envelopes)

        // Every envelope except index 2 comes back unchanged, including the earlier user message.
        assertEquals(envelopes.filterIndexed { i, _ -> i != 2 }, result.filterIndexed { i, _ -> i != 2 })
        val text = result[2].text
        // The state is appended after a blank line inside a SCREEN_STATE block, holding the active
        // package and the root node's text as JSON.
        assertTrue(text.startsWith("open inbox\n\n<SCREEN_STATE>"))
        assertTrue(text.contains("<ACTIVE_PACKAGE>com.example.mail</ACTIVE_PACKAGE>"))
        assertTrue(text.contains("\"text\":\"Inbox\""))
        // A list holding only a system envelope has no user message to extend, so it comes back
        // equal.
        assertEquals(envelopes.take(1), ContextManager(SynapseAccessibilityManager(context)).injectContext(envelopes.take(1)))
    }
}
