/*
 * Exercises the agentic layer under Robolectric. The view model runs shell commands through a
 * Shizuku server stub, the accessibility manager acts on a real in-process view hierarchy, and a
 * model API stub feeds replies to the chat loop. Each test builds its view model from one shared
 * ViewModelStore, then polls with waitFor, which idles the main looper, until the asynchronous
 * logs, messages or status flows reach the expected value. The server stub is stopped before each
 * test, so status always starts at NOT_INSTALLED. Teardown destroys any accessibility service
 * instance, clears the store and resets app statics, so no view model, service or singleton
 * carries into the next test.
 */
package com.miviren.synapse.adb

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.miviren.synapse.resetAppStatics
import com.miviren.synapse.data.local.PreferencesManager
import com.miviren.synapse.service.SynapseTaskService
import com.miviren.synapse.stubs.ModelApiStub
import com.miviren.synapse.stubs.ShizukuServerStub
import com.miviren.synapse.ui.SynapseViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AgenticTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One store per test instance; clearing it in tearDown clears every view model it holds, and
     * repeated viewModel() calls in one test would return the same instance.
     */
    private val store = ViewModelStore()
    /**
     * Records each command that reaches it in commands, so the first test can compare the exact sh
     * -c argument lists the server received.
     */
    private val shizuku = ShizukuServerStub()

    /**
     * Runs before each test, so the view model's first status read finds no server.
     */
    @Before
    fun noServerYet() = shizuku.stop()

    @After
    fun tearDown() {
        // Undoes the real-node switch set in accessibilityCommandsActOnTheActiveWindow, so later
        // tests get Robolectric's default accessibility shadows again.
        System.clearProperty("robolectric.useRealAni")
        // instance is non-null only when a test built and connected the service, hence the null
        // check.
        SynapseAccessibilityService.instance?.onDestroy()
        store.clear()
        shizuku.stop()
        // Runs last, after the view models and the service are gone, so statics they touched
        // during teardown are dropped as well.
        resetAppStatics()
    }

    @Test
    fun shizukuIsAuthorisedAndShellCommandsAreRunOrRefusedAndLogged() {
        val vm = viewModel()
        // With no server, the connection reports NOT_INSTALLED, but a direct command is still
        // logged, with the not-running message as its output.
        assertEquals(ShizukuStatus.NOT_INSTALLED, vm.shizukuConnectionInfo.value.status)
        vm.executeDirectAdb("echo hi")
        val notRunning = awaitLog(vm, "echo hi")
        assertEquals("Shizuku service is not running.", notRunning.output)

        // Installing the stub moves status to PERMISSION_NEEDED. The authorisation callback is
        // ignored because the status is read straight afterwards, with no waiting.
        shizuku.install(app)
        assertEquals(ShizukuStatus.PERMISSION_NEEDED, vm.shizukuConnectionInfo.value.status)
        vm.requestShizukuAuthorization { _, _ -> }
        val info = vm.shizukuConnectionInfo.value
        assertEquals(ShizukuStatus.AUTHORIZED, info.status)
        // The uid and version must match the pair the server stub reports.
        assertEquals(2000 to 13, info.uid to info.version)

        vm.executeDirectAdb("echo hi", "greet")
        // Two log entries exist by now: the refused echo from before the install, and this run.
        // That is why last() is the new one.
        waitFor { vm.agenticExecutionLogs.value.size == 2 }
        val ran = vm.agenticExecutionLogs.value.last()
        assertTrue(ran.isSuccess)
        assertEquals("hi" to "greet", ran.output to ran.reasoning)

        // A disallowed command is refused before it reaches the server, so it is absent from
        // shizuku.commands below.
        vm.executeDirectAdb("rm -rf /sdcard")
        val blocked = awaitLog(vm, "rm -rf /sdcard")
        assertFalse(blocked.isSuccess)
        assertTrue(blocked.output.contains("disallowed"))

        // This machine's shell has no `input`, so the key event fails after reaching the server.
        vm.adbPressBack()
        // adbPressBack is logged as this keyevent command and tagged with the fixed Quick action
        // reasoning.
        val back = awaitLog(vm, "input keyevent 4")
        assertEquals("Quick action", back.reasoning)
        // The server saw exactly two commands, each wrapped in sh -c. Neither the pre-install echo
        // nor the refused rm reached it.
        assertEquals(listOf(listOf("sh", "-c", "echo hi"), listOf("sh", "-c", "input keyevent 4")), shizuku.commands)
    }

    @Test
    fun accessibilityCommandsActOnTheActiveWindow() {
        // Built while no accessibility service exists, so the first command fails with the
        // not-enabled message instead of throwing.
        val accessibility = SynapseAccessibilityManager(app)
        val off = runBlocking { accessibility.executeCommand("accessibility_tap 1 1") }
        assertTrue(off.exceptionOrNull()!!.message!!.startsWith("Accessibility service is not enabled"))

        // Real accessibility nodes, queried in-process through the activity's own view root.
        System.setProperty("robolectric.useRealAni", "true")
        // setup() takes the activity through create, start and resume, so it has a window and a
        // decor view.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var clicks = 0
        val button = Button(activity).apply { text = "Send report"; setOnClickListener { clicks++ } }
        activity.setContentView(LinearLayout(activity).apply { addView(button) })
        val decor = activity.window.decorView
        // Makes the window visible through the view root's hidden dispatchAppVisibility, then
        // idles the main looper so posted layout work runs before the node tree is built.
        ReflectionHelpers.callInstanceMethod<Unit>(decor.viewRootImpl, "dispatchAppVisibility", ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        shadowOf(Looper.getMainLooper()).idle()
        val root = decor.createAccessibilityNodeInfo()
        // Calls the real framework method, bypassing the shadow, so the root node resolves its
        // children from the in-process view hierarchy.
        Shadow.directlyOn<Unit, AccessibilityNodeInfo>(root, AccessibilityNodeInfo::class.java, "setQueryFromAppProcessEnabled",
            ClassParameter.from(View::class.java, decor), ClassParameter.from(Boolean::class.javaPrimitiveType, true))

        val service = Robolectric.buildService(SynapseAccessibilityService::class.java).create().get()
        // onServiceConnected is invoked reflectively because the test cannot call it directly. The
        // manager's commands succeed only after this connection step.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        shadowOf(service).setRootInActiveWindow(root)

        val dump = runBlocking { accessibility.executeCommand("accessibility_dump_screen") }.getOrThrow()
        // The dump reports the button text as SEND REPORT, not as set, and marks it clickable. The
        // whole dump is the failure message.
        assertTrue(dump, dump.contains("\"text\":\"SEND REPORT\",") && dump.contains("\"clickable\":true"))

        // find_and_click matches the label as it was set, clicks once (the counter reaches 1), and
        // returns a failure when no node carries the text.
        assertEquals("Clicked \"Send report\"", runBlocking { accessibility.executeCommand("accessibility_find_and_click Send report") }.getOrThrow())
        assertEquals(1, clicks)
        assertTrue(runBlocking { accessibility.executeCommand("accessibility_find_and_click Missing") }.isFailure)

        // A tap dispatches one gesture whose stroke starts and ends at the given point. Its path
        // bounds therefore collapse to the zero-size rectangle at 120,340.
        runBlocking { accessibility.executeCommand("accessibility_tap 120 340") }.getOrThrow()
        val stroke = shadowOf(service).gesturesDispatched.single().description().getStroke(0)
        @Suppress("DEPRECATION") // Robolectric's legacy Path implements only the two-argument form
        val bounds = RectF().also { stroke.path.computeBounds(it, true) }
        assertEquals(RectF(120f, 340f, 120f, 340f), bounds)

        // Only the first word names the command, so the error message quotes accessibility_fly
        // without its argument.
        val unknown = runBlocking { accessibility.executeCommand("accessibility_fly away") }
        assertEquals("Unknown accessibility command: accessibility_fly", unknown.exceptionOrNull()!!.message)

        // Through the agentic manager, as the chat loop sends them.
        val manager = AgenticManager(app, PreferencesManager(app))
        runBlocking { manager.executeCommand("accessibility_press_back", "Leave") }.getOrThrow()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertEquals("Pressed Back", manager.executionLogs.value.single().output)
        manager.destroy()
    }

    @Test
    fun agenticReplyRunsTheLoopToCompletion_andTheKillSwitchStopsARunningOne() {
        // The stub is built with the same key that agenticViewModel later saves as the active key.
        val model = ModelApiStub("sk-agent").start()
        try {
            val vm = agenticViewModel(model)
            // The stand-in echoes the request, so its reply carries the block and then, for the
            // feedback prompt, the words "Task completed:".
            vm.sendMessage(agentic("echo looped"))
            // The agentic block in the echoed reply is parsed and run on the Shizuku stub. Its
            // logged output is the echoed word.
            assertEquals("looped", awaitLog(vm, "echo looped").output)
            // The loop ends once the feedback reply contains the completion words, and then posts
            // a status beginning Task finished.
            waitFor { vm.systemStatusMessage.value?.startsWith("Task finished") == true }
            // The task service was started for the run and stopped when the run ended.
            assertEquals(SynapseTaskService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            assertEquals(SynapseTaskService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            // Command output goes back into the chat as a system message quoting the command, then
            // a newline, then its result.
            assertTrue(vm.currentMessages.value.any { it.sender == "system" && it.text.contains("'echo looped':\nlooped") })

            // sleep 2 keeps a command running long enough for the kill switch to find it.
            vm.sendMessage(agentic("sleep 2"))
            waitFor { vm.isAgenticExecuting.value }
            // The kill switch reports how many commands it stopped, and it clears the executing
            // flag before returning.
            assertEquals("Stopped 1 running command(s)", vm.emergencyKillSwitch())
            assertFalse(vm.isAgenticExecuting.value)
            val stopped = awaitLog(vm, "sleep 2")
            assertFalse(stopped.isSuccess)
            // Gives late callbacks about half a second of main-looper turns. A killed command must
            // not post its result into the chat.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            assertFalse(vm.currentMessages.value.any { it.sender == "system" && it.text.contains("'sleep 2'") })
            // A second press has nothing left to stop.
            assertEquals("Nothing was running", vm.emergencyKillSwitch())
        } finally {
            model.shutdown()
        }
    }

    @Test
    fun stopPressedWhileACommandRunsEndsTheTaskOnceItIsDone_aLaterMessageStartsAnother() {
        val model = ModelApiStub("sk-agent").start()
        try {
            val vm = agenticViewModel(model)
            vm.sendMessage(agentic("sleep 2"))
            waitFor { vm.isAgenticExecuting.value }
            // Stopping during a command lets the running sleep finish successfully, then ends the
            // task instead of sending its output back to the model.
            vm.stopBackgroundTask()
            // Request count at the moment of the stop. The equality below shows that no feedback
            // request followed.
            val requests = model.bodies.size
            assertTrue(awaitLog(vm, "sleep 2").isSuccess)
            waitFor { vm.systemStatusMessage.value == "Task finished: Task stopped by user." }
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            assertNull(shadowOf(app).nextStartedService)
            assertEquals(requests, model.bodies.size)

            // A new message after a stop starts a fresh task, which runs to a finished status and
            // starts the task service again.
            vm.sendMessage(agentic("echo again"))
            waitFor { vm.systemStatusMessage.value?.startsWith("Task finished: System execution result for 'echo again'") == true }
            assertEquals(SynapseTaskService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        } finally {
            model.shutdown()
        }
    }

    @Test
    fun taskNotificationShowsEachStepAndItsStopActionRunsTheStopCallback() {
        var stopRequested = false
        // The callback the notification's stop action should reach.
        SynapseTaskService.setStopCallback { stopRequested = true }
        SynapseTaskService.start(app, "Executing: wm size")
        // Builds the service from the intent that start() queued, then delivers it through
        // onStartCommand so the service posts its notification.
        val service = Robolectric.buildService(SynapseTaskService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // The step number goes into the notification title, and the status text becomes its body.
        SynapseTaskService.updateTaskStatus("Step 2: wm size", 2)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("SYNAPSE • Working • Step 2", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Step 2: wm size", notification.extras.getString(Notification.EXTRA_TEXT))

        // Sending the stop action's saved intent back through onStartCommand fires the callback
        // and stops the service.
        service.onStartCommand(shadowOf(notification.actions.single().actionIntent).savedIntent, 0, 2)
        assertTrue(stopRequested)
        assertEquals(SynapseTaskService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * Wraps a shell command in the fenced agentic JSON block the chat loop looks for in model
     * replies. cmd is inserted unescaped, so it must not contain quotes or backslashes.
     */
    private fun agentic(cmd: String) =
        "Do it.\n```agentic\n{\"action\":\"shell\",\"cmd\":\"$cmd\",\"reasoning\":\"probe\"}\n```"

    /** A view model with Shizuku authorised, agentic mode on and [model] as the active key. */
    private fun agenticViewModel(model: ModelApiStub): SynapseViewModel {
        val vm = viewModel()
        shizuku.install(app)
        vm.requestShizukuAuthorization { _, _ -> }
        var saved = false
        // saveApiKey reports through a callback after asynchronous work, so the test polls until
        // it reports success.
        vm.saveApiKey("OPENAI", "stand-in", "sk-agent", model.baseUrl, "", true) { ok, _ -> saved = ok }
        waitFor { saved }
        // Agentic mode is switched on last, once Shizuku is authorised and the key is active.
        vm.toggleAgenticMode(true)
        return vm
    }

    /**
     * Waits until the initial conversation has loaded, meaning the message list is non-empty, so
     * each test starts from a ready view model.
     */
    private fun viewModel(): SynapseViewModel =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[SynapseViewModel::class.java]
            .also { vm -> waitFor { vm.currentMessages.value.isNotEmpty() } }

    /**
     * Returns the newest entry for the command, so a command logged more than once yields its
     * latest run.
     */
    private fun awaitLog(vm: SynapseViewModel, command: String): AgenticLogEntry {
        waitFor { vm.agenticExecutionLogs.value.any { it.command == command } }
        return vm.agenticExecutionLogs.value.last { it.command == command }
    }

    /**
     * Polls up to 1500 rounds with a 10 ms sleep each, roughly 15 seconds plus idling time. Each
     * round idles the main looper first, so posted updates land before the check.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("condition not met in time")
    }
}
