/*
 * Tracks whether the Shizuku service can be used by this app and runs shell commands through it.
 * Three Shizuku listeners feed changes into checkStatus, which walks install, binder ping and
 * permission in order and publishes one ShizukuConnectionInfo to a StateFlow. requestPermission
 * only sends the request; the grant comes back through the result listener or
 * onRequestPermissionsResult, and both re-run checkStatus. executeCommand first passes the command
 * through AdbSandbox, then starts a Shizuku-backed sh process and gathers its output. destroy
 * removes the listeners when the manager is no longer needed.
 */
package com.miviren.synapse.adb

import android.content.Context
import android.content.pm.PackageManager
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

class ShizukuManager(private val context: Context) {

    companion object {
        const val REQUEST_CODE_SHIZUKU_PERMISSION = 7301
        const val SHIZUKU_PACKAGE_NAME = "moe.shizuku.privileged.api"
    }

    /**
     * Holds the all-default value (SERVICE_DEAD) until the init call to checkStatus replaces it;
     * every writer assigns a fresh object, so any field it omits goes back to its default.
     */
    private val _connectionInfo = MutableStateFlow(ShizukuConnectionInfo())
    val connectionInfo: StateFlow<ShizukuConnectionInfo> = _connectionInfo.asStateFlow()

    private val binderReceivedListener = Shizuku.OnBinderReceivedListener {
        checkStatus()
    }

    /**
     * Publishes directly without querying the service, so version and uid go back to -1 and both
     * flags to false.
     */
    private val binderDeadListener = Shizuku.OnBinderDeadListener {
        _connectionInfo.value = ShizukuConnectionInfo(
            status = ShizukuStatus.SERVICE_DEAD,
            details = "Shizuku service binder died or restarted."
        )
    }

    /**
     * Results for other request codes are ignored, and grantResult is never read because
     * checkStatus queries the permission itself.
     */
    private val requestPermissionResultListener = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
        if (requestCode == REQUEST_CODE_SHIZUKU_PERMISSION) {
            checkStatus()
        }
    }

    /**
     * Registration errors are swallowed so construction still succeeds, and checkStatus runs once
     * regardless so the flow reflects the current state even if no listener fires.
     */
    init {
        try {
            Shizuku.addBinderReceivedListenerSticky(binderReceivedListener)
            Shizuku.addBinderDeadListener(binderDeadListener)
            Shizuku.addRequestPermissionResultListener(requestPermissionResultListener)
        } catch (e: Throwable) {
        }
        checkStatus()
    }

    /**
     * Any Throwable from getPackageInfo, such as the package not being found, counts as not
     * installed.
     */
    fun isShizukuInstalled(): Boolean {
        return try {
            context.packageManager.getPackageInfo(SHIZUKU_PACKAGE_NAME, 0)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Stops at the first failing stage; any Throwable from an unguarded call ends in UNAVAILABLE
     * with its message. Example: installed, binder answering, uid 2000, permission granted gives
     * AUTHORIZED with isRoot false and the ADB Shell text.
     */
    fun checkStatus() {
        try {
            if (!isShizukuInstalled()) {
                _connectionInfo.value = ShizukuConnectionInfo(
                    status = ShizukuStatus.NOT_INSTALLED,
                    details = "Shizuku is not installed. Install Shizuku from GitHub or Google Play."
                )
                return
            }

            if (!Shizuku.pingBinder()) {
                _connectionInfo.value = ShizukuConnectionInfo(
                    status = ShizukuStatus.SERVICE_DEAD,
                    details = "Shizuku service is not running. Start it in the Shizuku app (via Wireless Debugging or Root)."
                )
                return
            }

            // Version and uid failures fall back to -1 instead of aborting, so a partly answering
            // service still reaches PERMISSION_NEEDED or AUTHORIZED.
            val version = try { Shizuku.getVersion() } catch (e: Throwable) { -1 }
            val uid = try { Shizuku.getUid() } catch (e: Throwable) { -1 }
            val isRoot = uid == 0
            val hasPermission = try {
                // A pre-v11 service counts as not granted without checkSelfPermission being
                // called.
                !Shizuku.isPreV11() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
            } catch (e: Throwable) {
                false
            }

            if (hasPermission) {
                _connectionInfo.value = ShizukuConnectionInfo(
                    status = ShizukuStatus.AUTHORIZED,
                    isAvailable = true,
                    isGranted = true,
                    version = version,
                    uid = uid,
                    isRoot = isRoot,
                    details = if (isRoot) "Privileged Root access active (UID 0, Shizuku v$version)" else "Privileged ADB Shell access active (UID $uid, Shizuku v$version)"
                )
            } else {
                _connectionInfo.value = ShizukuConnectionInfo(
                    status = ShizukuStatus.PERMISSION_NEEDED,
                    isAvailable = true,
                    isGranted = false,
                    version = version,
                    uid = uid,
                    isRoot = isRoot,
                    details = "Shizuku service is active! Tap 'Authorize' to grant SYNAPSE access."
                )
            }
        } catch (t: Throwable) {
            _connectionInfo.value = ShizukuConnectionInfo(
                status = ShizukuStatus.UNAVAILABLE,
                details = "Shizuku query error: ${t.message}"
            )
        }
    }

    /**
     * The callback's Boolean only says whether a request was sent or was unnecessary, not whether
     * the user granted it.
     */
    fun requestPermission(onRequestSent: (Boolean, String) -> Unit) {
        try {
            if (!Shizuku.pingBinder()) {
                onRequestSent(false, "Shizuku service is not running. Please start Shizuku first.")
                return
            }

            // When permission is already granted, the status is refreshed so the flow catches up,
            // and no dialog is requested.
            if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                checkStatus()
                onRequestSent(true, "Permission already granted!")
                return
            }

            if (Shizuku.shouldShowRequestPermissionRationale()) {
                Shizuku.requestPermission(REQUEST_CODE_SHIZUKU_PERMISSION)
                onRequestSent(true, "Requesting Shizuku authorization dialog...")
            } else {
                // Just fire normal request
                Shizuku.requestPermission(REQUEST_CODE_SHIZUKU_PERMISSION)
                onRequestSent(true, "Requesting Shizuku authorization dialog...")
            }
        } catch (t: Throwable) {
            onRequestSent(false, "Failed to request Shizuku permission: ${t.message}")
        }
    }

    /**
     * Executes the requested command with security sanitized sandboxing
     */
    suspend fun executeCommand(command: String): Result<String> = withContext(Dispatchers.IO) {
        // Enforce security validation
        val validation = AdbSandbox.validateAndSanitize(command)
        // Nothing reaches the shell unless the sandbox allows it, and only the sanitized form is
        // run, never the raw command.
        if (!validation.isAllowed) {
            return@withContext Result.failure(SecurityException(validation.denialReason ?: "Command blocked by security sandbox."))
        }

        val sanitizedCmd = validation.sanitizedCommand
        // Ping and permission are queried again here instead of being read from connectionInfo,
        // which can lag behind the service.
        if (!Shizuku.pingBinder()) {
            return@withContext Result.failure(IllegalStateException("Shizuku service is not running."))
        }

        if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
            return@withContext Result.failure(SecurityException("Shizuku permission not granted for SYNAPSE."))
        }

        // Shizuku.newProcess is not public, so it is called by reflection
        val process = try {
            val newProcessMethod = Shizuku::class.java.getDeclaredMethod(
                "newProcess",
                Array<String>::class.java,
                Array<String>::class.java,
                String::class.java
            )
            newProcessMethod.isAccessible = true
            // The whole command goes to sh -c as a single argument so the shell handles pipes and
            // quoting; the two trailing arguments are passed as null.
            newProcessMethod.invoke(null, arrayOf("sh", "-c", sanitizedCmd), null, null) as Process
        } catch (t: Throwable) {
            // Reflection or spawn errors become the failure result before any stream is opened.
            return@withContext Result.failure(t)
        }

        val output = StringBuilder()
        val errorOutput = StringBuilder()

        try {
            try {
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                val errorReader = BufferedReader(InputStreamReader(process.errorStream))
                // Stderr is drained on its own thread while stdout is read, so a command that fills
                // the stderr pipe before closing stdout cannot block both sides.
                val errorDrain = thread { runCatching { errorReader.forEachLine { errorOutput.append(it).append("\n") } } }

                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    output.append(line).append("\n")
                }
                // Joining before the builders are read makes the complete stderr text visible on
                // this thread.
                errorDrain.join()
            } catch (t: Throwable) {
                // On a read error the process is destroyed before rethrowing, and the outer catch
                // turns the error into a failure result.
                process.destroy()
                throw t
            }

            val exitCode = process.waitFor()
            process.destroy()
            
            // Stdout takes precedence; stderr is shown only when stdout is blank.
            val resultStr = if (output.isNotBlank()) {
                output.toString().trim()
            } else if (errorOutput.isNotBlank()) {
                errorOutput.toString().trim()
            } else {
                "Executed (exit code $exitCode)"
            }

            // Any stdout counts as success even with a nonzero exit. Examples: exit 1 with stdout
            // "ok" gives success "ok"; exit 2 with only stderr "err" gives failure "Command exited
            // with code 2: err"; exit 0 with no output gives success "Executed (exit code 0)".
            if (exitCode == 0 || output.isNotBlank()) {
                Result.success(resultStr)
            } else {
                Result.failure(RuntimeException("Command exited with code $exitCode: $resultStr"))
            }
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * Handles a forwarded permission result by refreshing the status
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // For hosts that forward a permission result by hand; grantResults is ignored and the
        // status is re-queried.
        if (requestCode == REQUEST_CODE_SHIZUKU_PERMISSION) {
            checkStatus()
        }
    }

    /**
     * The listeners capture this manager and stay registered with Shizuku until this is called;
     * removal errors are ignored.
     */
    fun destroy() {
        try {
            Shizuku.removeBinderReceivedListener(binderReceivedListener)
            Shizuku.removeBinderDeadListener(binderDeadListener)
            Shizuku.removeRequestPermissionResultListener(requestPermissionResultListener)
        } catch (t: Throwable) {}
    }
}
