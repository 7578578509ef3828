/*
 * Turns a confirmed DeviceAction into one Android Intent chosen by its type and starts it from the
 * application context as a new task. Most types pass the trimmed target straight to a platform
 * screen. ALARM, TIMER and OPEN_APP first go through parseClockTime, parseSeconds or
 * launcherIntentFor, and any of these can return null, which makes execute log the problem and
 * return false. When no app answers the intent, that is also logged and reported as false.
 */
package com.miviren.synapse.device

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.Settings
import android.util.Log
import com.miviren.synapse.data.model.ActionType
import com.miviren.synapse.data.model.DeviceAction

/**
 * Carries out a confirmed DeviceAction by starting the platform's own screen for it. execute
 * returns false, and logs why, when the action has no target, its target cannot be read, no app
 * handles it, or its type is not run here (AGENTIC_ADB, GENERAL_CHAT).
 */
class DeviceActionExecutor(context: Context) {

    /**
     * The application context is not an Activity, which is why each start below adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext = context.applicationContext

    fun execute(action: DeviceAction): Boolean {
        // Because of the trim, a blank target such as "  " counts as missing.
        val target = action.target.trim()
        if (target.isEmpty()) {
            Log.w(TAG, "No target for ${action.type}; nothing started")
            return false
        }
        val intent = when (action.type) {
            // ACTION_DIAL only fills in the number, and the user still places the call.
            ActionType.CALL -> Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", target, null))
            // SENDTO with smsto opens a message draft addressed to the target, and the payload
            // becomes its body.
            ActionType.SMS -> Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", target, null))
                .putExtra("sms_body", action.payload)
            // "6:30pm" becomes hour 18, minutes 30. An unreadable time leaves the intent null, so
            // execute returns false.
            ActionType.ALARM -> parseClockTime(target)?.let { (hour, minutes) ->
                Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, hour).putExtra(AlarmClock.EXTRA_MINUTES, minutes)
            }
            // EXTRA_LENGTH is in seconds, so "5 minutes" gives 300.
            ActionType.TIMER -> parseSeconds(target)?.let { Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, it) }
            // Null when no launcher activity carries that label.
            ActionType.OPEN_APP -> launcherIntentFor(target)
            ActionType.WEATHER -> Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "weather in $target")
            ActionType.WEB_SEARCH -> Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, target)
            // Both types open a new calendar event titled with the target. No start time is set.
            ActionType.REMINDER, ActionType.CALENDAR -> Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, target)
            ActionType.NOTE -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, target)
            ActionType.SYSTEM_TOGGLE -> Intent(
                when {
                    // Opens a settings page rather than switching the radio. A target that
                    // mentions neither wifi nor bluetooth goes to the main settings screen.
                    target.contains("wifi", ignoreCase = true) || target.contains("wi-fi", ignoreCase = true) -> Settings.ACTION_WIFI_SETTINGS
                    target.contains("bluetooth", ignoreCase = true) -> Settings.ACTION_BLUETOOTH_SETTINGS
                    else -> Settings.ACTION_SETTINGS
                }
            )
            // These two types never start anything here.
            ActionType.AGENTIC_ADB, ActionType.GENERAL_CHAT -> null
        }
        if (intent == null) {
            Log.w(TAG, "${action.type} not started for target \"$target\"")
            return false
        }
        return try {
            // Starting an activity from a non-Activity context needs NEW_TASK.
            appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No app handles ${action.type}", e)
            false
        }
    }

    /** The launcher activity of the installed app whose label matches [label], ignoring case. */
    private fun launcherIntentFor(label: String): Intent? {
        val pm = appContext.packageManager
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The first matching label wins, in the order PackageManager lists activities, so two apps
        // with the same label resolve to whichever comes first.
        val match = pm.queryIntentActivities(main, 0).firstOrNull { it.loadLabel(pm).toString().equals(label, ignoreCase = true) }
            ?: return null
        // Reusing the MAIN/LAUNCHER intent with an explicit class opens exactly that activity.
        return main.setClassName(match.activityInfo.packageName, match.activityInfo.name)
    }

    /** "7:00 AM", "6:30pm", "7" or "19:15" as 24-hour (hour, minutes); null when unreadable. */
    private fun parseClockTime(text: String): Pair<Int, Int>? {
        // find takes the first number in the text, so "wake me at 7:45 am" reads 7:45 am. The m of
        // am or pm must end at a word boundary.
        val match = Regex("(\\d{1,2})(?::(\\d{2}))?\\s*(?:([ap])\\.?\\s*m\\b)?", RegexOption.IGNORE_CASE).find(text) ?: return null
        var hour = match.groupValues[1].toInt()
        val minutes = match.groupValues[2].ifEmpty { "0" }.toInt()
        // "12am" gives 0, "12pm" stays 12 and "7pm" gives 19. With no suffix, the hour is kept as
        // written.
        when (match.groupValues[3].lowercase()) {
            "p" -> if (hour < 12) hour += 12
            "a" -> if (hour == 12) hour = 0
        }
        // "25:00" and "7:75" fail this range check and give null.
        return if (hour in 0..23 && minutes in 0..59) hour to minutes else null
    }

    /** "5 minutes", "30 sec" or "1 hour" in seconds; a bare number counts as minutes. */
    private fun parseSeconds(text: String): Int? {
        // Only the first number and the letters right after it count, so "1 hour 30 min" reads as
        // 1 hour.
        val match = Regex("(\\d+)\\s*([a-z]*)", RegexOption.IGNORE_CASE).find(text) ?: return null
        val unit = match.groupValues[2].lowercase()
        // The unit is picked by its first letter. "hrs" means hours and "sec" means seconds, while
        // "min", no unit or anything else means minutes. Using Long avoids Int overflow before the
        // range check.
        val seconds = match.groupValues[1].toLong() * when {
            unit.startsWith("h") -> 3600
            unit.startsWith("s") -> 1
            else -> 60
        }
        // Accepts 1 to 86400 seconds, one day. "0 min" and "25 hours", which is 90000 seconds,
        // both give null.
        return if (seconds in 1..86400) seconds.toInt() else null
    }

    private companion object {
        const val TAG = "DeviceActionExecutor"
    }
}
