/*
 * The README example for the agent core, not part of the app and not a test (a plain `mvn test`
 * skips it). It joins AgentLoop from the app's own classes over the Shizuku and model stand-ins and
 * prints the journal and the action log. Run it with
 *   mvn -B test -Dtest=AgentCoreExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.miviren.synapse.stubs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.miviren.synapse.adb.ShizukuManager
import com.miviren.synapse.adb.SynapseAccessibilityManager
import com.miviren.synapse.agent.AgentLoop
import com.miviren.synapse.context.ContextManager
import com.miviren.synapse.core.TaskBudget
import com.miviren.synapse.core.ToolCall
import com.miviren.synapse.core.UserIntent
import com.miviren.synapse.data.local.AppDatabase
import com.miviren.synapse.journal.TaskJournal
import com.miviren.synapse.provider.AnthropicProvider
import com.miviren.synapse.provider.Envelope
import com.miviren.synapse.provider.Role
import com.miviren.synapse.safety.GuardrailValidator
import com.miviren.synapse.safety.PrintActionLogger
import com.miviren.synapse.tool.ToolBrokerImpl
import com.miviren.synapse.tool.impl.AccessibilityClickTool
import com.miviren.synapse.tool.impl.AdbShellTool
import com.miviren.synapse.verifier.CompositeVerifier
import com.miviren.synapse.verifier.HeuristicVerifier
import com.miviren.synapse.verifier.VisionVerifier
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentCoreExample {
    @Test
    fun run() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val model = ModelApiStub("sk-example").start()
        ShizukuServerStub().install(context)
        val shizuku = ShizukuManager(context).apply { requestPermission { _, message -> println("Shizuku: $message") } }
        val accessibility = SynapseAccessibilityManager(context)
        val journal = TaskJournal(AppDatabase.getDatabase(context).journalDao())
        val loop = AgentLoop(
            journal,
            ToolBrokerImpl(listOf(AdbShellTool(shizuku), AccessibilityClickTool(accessibility))),
            CompositeVerifier(HeuristicVerifier(), VisionVerifier(AnthropicProvider("sk-example", "claude-example", model.baseUrl))),
            GuardrailValidator(),
            PrintActionLogger()
        )

        println("--- action log")
        loop.startTask("demo", UserIntent("Show the kernel name"), TaskBudget(actions = 5, wallMs = 60_000))
        // Allowed: runs in this machine's shell through the Shizuku stand-in. The model stand-in
        // echoes the verifier's prompt instead of YES, so the step ends in REVERIFY.
        loop.step("demo", ToolCall("call-1", "adb_shell", mapOf("command" to "uname -s")))
        // Blocked by the guardrail: Planned then Failed, the tool never runs.
        loop.step("demo", ToolCall("call-2", "adb_shell", mapOf("command" to "rm -rf /sdcard/DCIM")))
        val record = loop.resume("demo")

        println("--- journal")
        println("task ${record.taskId}: ${record.state}, last error: ${record.lastError}")
        record.events.forEach { println("  #${it.seqNo} $it") }

        println("--- context injection")
        val envelopes = listOf(Envelope(Role.SYSTEM, "You are SYNAPSE."), Envelope(Role.USER, "What is on screen?"))
        ContextManager(accessibility).injectContext(envelopes).forEach { println("${it.role}: ${it.text}") }
        model.shutdown()
    }
}
