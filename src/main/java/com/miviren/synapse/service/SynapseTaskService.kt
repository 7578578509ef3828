/*
 * Keeps a foreground notification up while a multi-step task runs, and publishes the running flag,
 * task description and step through companion-level state flows. Callers work through the
 * companion. start records the description, resets the step and starts the service.
 * updateTaskStatus pushes new values into the flows, and into the notification once onStartCommand
 * has stored the instance. stop clears everything and stops the service. The notification's Stop
 * action re-enters onStartCommand with ACTION_STOP_TASK, which runs the registered callback before
 * stopping. Because this state lives in the companion, it outlives any single service instance.
 */
package com.miviren.synapse.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.miviren.synapse.MainActivity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lightweight foreground service that keeps SYNAPSE alive during multi-step task execution.
 *
 * Shows a persistent notification with the current task status and a STOP action.
 * Uses START_STICKY for regular starts; the stop action returns START_NOT_STICKY.
 */
class SynapseTaskService : Service() {

    /**
     * Observers can read these flows without binding, which fits onBind returning null.
     */
    companion object {
        private const val CHANNEL_ID = "synapse_task_channel"
        /**
         * startForeground and notify share this ID, so each update replaces the one notification
         * instead of adding another.
         */
        private const val NOTIFICATION_ID = 9001
        const val ACTION_STOP_TASK = "com.miviren.synapse.synapse.STOP_TASK"

        /**
         * Set true only on a normal start in onStartCommand; stop and onDestroy both clear it.
         */
        private val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

        private val _currentTaskDescription = MutableStateFlow<String?>(null)
        val currentTaskDescription: StateFlow<String?> = _currentTaskDescription.asStateFlow()

        /**
         * 0 means no step yet, and buildNotification then leaves the step out of the title.
         */
        private val _currentStep = MutableStateFlow(0)
        val currentStep: StateFlow<Int> = _currentStep.asStateFlow()

        /**
         * Only one callback is held, so a later setStopCallback replaces the earlier one; if it is
         * null, Stop just stops the service.
         */
        private var onStopRequested: (() -> Unit)? = null

        /** The started service, whose notification updateTaskStatus refreshes. */
        private var instance: SynapseTaskService? = null

        /**
         * Register a callback for when the user taps the STOP action in the notification.
         */
        fun setStopCallback(callback: () -> Unit) {
            onStopRequested = callback
        }

        /** Publish the current task description and step, and show them in the notification. */
        fun updateTaskStatus(description: String, step: Int) {
            _currentTaskDescription.value = description
            _currentStep.value = step
            // Before onStartCommand runs, or after onDestroy, instance is null, so only the flows
            // change; onStartCommand later reads them to show the latest values.
            instance?.updateNotification(description, step)
        }

        /** Start the foreground service with a task description. */
        fun start(context: Context, taskDescription: String) {
            _currentTaskDescription.value = taskDescription
            // Reset so the previous task's step does not show in the new notification.
            _currentStep.value = 0
            val intent = Intent(context, SynapseTaskService::class.java).apply {
                putExtra("task_description", taskDescription)
            }
            // From O on, startForegroundService expects startForeground to be called promptly,
            // which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** Reset the published state and stop the foreground service. */
        fun stop(context: Context) {
            // Cleared here as well as in onDestroy, so observers see false even if the service was
            // never started.
            _isRunning.value = false
            _currentTaskDescription.value = null
            _currentStep.value = 0
            context.stopService(Intent(context, SynapseTaskService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // From O on, the channel must exist before any notification is posted to it.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle stop action from notification
        if (intent?.action == ACTION_STOP_TASK) {
            // The callback runs before stop resets the flows, so it still sees the current
            // description and step.
            onStopRequested?.invoke()
            stop(this)
            // Not sticky, so the system does not restart a task the user chose to stop.
            return START_NOT_STICKY
        }

        // With START_STICKY the system may restart the service with a null intent, and this
        // fallback covers that case.
        val taskDescription = intent?.getStringExtra("task_description") ?: "Executing task..."
        _isRunning.value = true
        // Stored so the companion's updateTaskStatus can reach this instance's notification.
        instance = this

        // A step published before the service came up is shown right away.
        val notification = buildNotification(_currentTaskDescription.value ?: taskDescription, _currentStep.value)
        startForeground(NOTIFICATION_ID, notification)

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        _isRunning.value = false
        instance = null
        super.onDestroy()
    }

    /** Update the notification with current step info. */
    fun updateNotification(description: String, step: Int) {
        val notification = buildNotification(description, step)
        val manager = getSystemService(NotificationManager::class.java)
        // If the manager is null, the update is silently skipped.
        manager?.notify(NOTIFICATION_ID, notification)
    }

    private fun buildNotification(taskDescription: String, step: Int): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds, and
        // the explicit immutability flag is required on newer Android versions.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Stop action
        val stopIntent = Intent(this, SynapseTaskService::class.java).apply {
            action = ACTION_STOP_TASK
        }
        // Request code 1 keeps this separate from the open-app PendingIntent; tapping it delivers
        // ACTION_STOP_TASK to onStartCommand.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Step 3 gives "SYNAPSE • Working • Step 3", while step 0 or below gives "SYNAPSE •
        // Working".
        val stepText = if (step > 0) " • Step $step" else ""
        val title = "SYNAPSE • Working$stepText"

        // Ongoing stops the user swiping it away, and low priority stands in for the channel's low
        // importance on pre-O devices.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(taskDescription)
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_media_pause, "Stop", stopPendingIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannel() {
        // Below O there are no channels, and the builder ignores CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "SYNAPSE Task Execution",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps SYNAPSE running while executing multi-step AI tasks"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }
}
