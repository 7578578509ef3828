package com.miviren.synapse.adb

import android.content.Context
import com.miviren.synapse.data.local.PreferencesManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Runs agentic commands: accessibility_* commands through the accessibility service, everything
 * else through Shizuku (where AdbSandbox vets it). Every command is logged, newest last.
 */
class AgenticManager(context: Context, private val preferences: PreferencesManager) {

    val shizukuManager = ShizukuManager(context)
    val accessibilityManager = SynapseAccessibilityManager(context)
    val connectionInfo: StateFlow<ShizukuConnectionInfo> = shizukuManager.connectionInfo

    private val _isExecuting = MutableStateFlow(false)
    val isExecuting: StateFlow<Boolean> = _isExecuting.asStateFlow()

    private val _executionLogs = MutableStateFlow<List<AgenticLogEntry>>(emptyList())
    val executionLogs: StateFlow<List<AgenticLogEntry>> = _executionLogs.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val running = mutableSetOf<Deferred<Result<String>>>()

    /**
     * Runs the command as a job in this manager's scope, so the kill switch can cancel it; a
     * cancelled command is logged and its caller gets the CancellationException. The job starts
     * at once, so even a command cancelled straight away is logged.
     */
    suspend fun executeCommand(cmd: String, reason: String): Result<String> {
        val command = cmd.trim()
        val job = scope.async(start = CoroutineStart.UNDISPATCHED) {
            val result = try {
                if (command.startsWith("accessibility_")) accessibilityManager.executeCommand(command)
                else shizukuManager.executeCommand(command)
            } catch (e: CancellationException) {
                Result.failure(IllegalStateException("Command cancelled before it finished."))
            }
            val output = result.getOrElse { it.message ?: it.toString() }
            _executionLogs.update { it + AgenticLogEntry(command = command, reasoning = reason, output = output, isSuccess = result.isSuccess) }
            result
        }
        synchronized(running) { running.add(job); _isExecuting.value = true }
        job.invokeOnCompletion {
            synchronized(running) { running.remove(job); _isExecuting.value = running.isNotEmpty() }
        }
        return try {
            job.await()
        } catch (e: CancellationException) {
            job.cancel()
            throw e
        }
    }

    private fun quickAction(cmd: String) {
        scope.launch { executeCommand(cmd, "Quick action") }
    }

    fun pressBack() = quickAction("input keyevent 4")
    fun pressHome() = quickAction("input keyevent 3")
    fun openRecentApps() = quickAction("input keyevent 187")
    fun dumpUiHierarchy() = quickAction("uiautomator dump")
    fun captureScreenshot() = quickAction("screencap -p")

    fun refreshStatus() = shizukuManager.checkStatus()

    fun requestShizukuAuthorization(onResult: (Boolean, String) -> Unit) = shizukuManager.requestPermission(onResult)

    fun toggleAgenticMode(enabled: Boolean) = preferences.setAgenticModeEnabled(enabled)

    /** Cancels every running command and reports how many it stopped. */
    fun emergencyKillSwitch(): String {
        val stopped = synchronized(running) {
            val jobs = running.toList()
            running.clear()
            _isExecuting.value = false
            jobs
        }
        stopped.forEach { it.cancel() }
        return if (stopped.isEmpty()) "Nothing was running" else "Stopped ${stopped.size} running command(s)"
    }

    fun destroy() {
        shizukuManager.destroy()
        scope.cancel()
    }
}
