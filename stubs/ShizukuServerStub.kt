/*
 * A stand-in for the Shizuku server, which runs on a phone (started through adb or root) and cannot
 * be had here. Not part of the app: a binder implementing the server's AIDL interface
 * (moe.shizuku.server.IShizukuService) that install() hands to the app through Shizuku's own
 * binder-received entry point, after making the Shizuku package count as installed. It reports
 * itself as server version 13 running as the shell uid 2000, grants the permission when the app
 * asks (answering through the IShizukuApplication the app attached), and runs every newProcess
 * command in this machine's shell, returning its output through an IRemoteProcess.
 */
package com.miviren.synapse.stubs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.miviren.synapse.adb.ShizukuManager
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit

class ShizukuServerStub(private val version: Int = 13, private val uid: Int = 2000) : IShizukuService.Stub() {

    @Volatile
    private var granted = false
    private var application: IShizukuApplication? = null

    /** Every command line newProcess was asked to run, oldest first. */
    val commands: MutableList<List<String>> = Collections.synchronizedList(mutableListOf())

    /** Makes the Shizuku app count as installed and delivers this binder to the app. */
    fun install(context: Context): ShizukuServerStub {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = ShizukuManager.SHIZUKU_PACKAGE_NAME
            applicationInfo = ApplicationInfo().apply { packageName = ShizukuManager.SHIZUKU_PACKAGE_NAME }
        })
        Shizuku.onBinderReceived(this, context.packageName)
        return this
    }

    /** The server going away: what Shizuku does when its binder dies. */
    fun stop() = Shizuku.onBinderReceived(null, null)

    override fun getVersion(): Int = version

    override fun getUid(): Int = uid

    override fun attachApplication(app: IShizukuApplication, args: Bundle?) {
        application = app
        app.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, uid)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, version)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
            putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0")
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    /** Grants at once, as a user tapping "Allow" would, and tells the attached app. */
    override fun requestPermission(requestCode: Int) {
        granted = true
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true)
        })
    }

    override fun checkSelfPermission(): Boolean = granted

    override fun shouldShowRequestPermissionRationale(): Boolean = false

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        if (!granted) throw SecurityException("Permission Denial: not granted to use Shizuku")
        commands.add(cmd.toList())
        val out = File.createTempFile("shizuku-out", ".txt").apply { deleteOnExit() }
        val err = File.createTempFile("shizuku-err", ".txt").apply { deleteOnExit() }
        val builder = ProcessBuilder(*cmd).redirectOutput(out).redirectError(err)
        env?.let { vars ->
            builder.environment().clear()
            vars.forEach { builder.environment()[it.substringBefore('=')] = it.substringAfter('=', "") }
        }
        dir?.let { builder.directory(File(it)) }
        val process = builder.start().also { it.outputStream.close() }
        return RemoteProcess(process, out, err)
    }

    /** One shell process; its output is read from files once it has ended, stdin is closed. */
    private class RemoteProcess(private val process: Process, private val out: File, private val err: File) :
        IRemoteProcess.Stub() {
        override fun getOutputStream(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_WRITE_ONLY)

        override fun getInputStream(): ParcelFileDescriptor {
            process.waitFor()
            return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        override fun getErrorStream(): ParcelFileDescriptor {
            process.waitFor()
            return ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        override fun waitFor(): Int = process.waitFor()

        override fun exitValue(): Int = process.exitValue()

        override fun destroy() = process.destroy()

        override fun alive(): Boolean = process.isAlive

        override fun waitForTimeout(timeout: Long, unit: String): Boolean = process.waitFor(timeout, TimeUnit.valueOf(unit))
    }

    // The calls below belong to user services, system properties and the Shizuku manager app;
    // the app never makes them.
    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not offered by this stand-in")

    override fun checkPermission(permission: String?): Int = unsupported()
    override fun getSELinuxContext(): String = unsupported()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = unsupported()
    override fun setSystemProperty(name: String?, value: String?) = unsupported()
    override fun addUserService(conn: IShizukuServiceConnection?, options: Bundle?): Int = unsupported()
    override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle?): Int = unsupported()
    override fun exit() = unsupported()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = unsupported()
    override fun dispatchPackageChanged(intent: android.content.Intent?) = unsupported()
    override fun isHidden(uid: Int): Boolean = unsupported()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = unsupported()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = unsupported()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = unsupported()
}
