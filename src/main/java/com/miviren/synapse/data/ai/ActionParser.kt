/*
 * Turns free text into a DeviceAction proposal in two ways. detectIntent matches a user's own
 * query against keyword prefixes and regexes. parseJsonAction pulls a structured action out of an
 * assistant reply. Both keep no state and return null when nothing fits. detectIntent tries its
 * rules in a fixed order and the first match wins, so an earlier, looser check can capture a query
 * meant for a later one. Screen-control intents and shell-style replies become AGENTIC_ADB actions
 * whose adbCmd holds a shell command string, and only CALL and SMS actions are marked dangerous.
 */
package com.miviren.synapse.data.ai

import com.miviren.synapse.data.model.ActionType
import com.miviren.synapse.data.model.DeviceAction
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * ActionParser detects action commands from user queries using regex and keyword heuristic matching.
 */
object ActionParser {

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so a POSIX shell sees one literal argument; for example it's becomes
     * 'it'\''s'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

    /**
     * Checks the rules top to bottom and returns at the first that yields an action, so order
     * decides ties. For example, "open alarm clock" becomes ALARM because the alarm check runs
     * before the open-app check. A rule whose extracted value is blank falls through to the next
     * rule instead of returning.
     */
    fun detectIntent(query: String): DeviceAction? {
        // Matching uses this trimmed, lowercased copy, while extracted targets and text come from
        // the original query so their capitalisation survives.
        val q = query.trim().lowercase()
        
        // 1. Calling
        if (q.startsWith("call ") || q.startsWith("dial ") || q.startsWith("phone ")) {
            // Takes everything after the first space, so "Call Mom Smith" gives the target "Mom
            // Smith".
            val target = query.trim().substringAfter(" ").trim()
            if (target.isNotBlank()) {
                return DeviceAction(
                    type = ActionType.CALL,
                    title = "Place Call",
                    description = "Call $target via Phone app",
                    target = target,
                    isDangerous = true
                )
            }
        }

        // 2. SMS
        if (q.startsWith("text ") || q.startsWith("sms ") || q.startsWith("send text to ") || q.startsWith("send message to ")) {
            // Cuts the matched prefix off the original query by length, keeping the rest's case
            // for the recipient and message.
            val remaining = when {
                q.startsWith("send text to ") -> query.substring("send text to ".length)
                q.startsWith("send message to ") -> query.substring("send message to ".length)
                q.startsWith("text ") -> query.substring("text ".length)
                else -> query.substring("sms ".length)
            }
            
            // Extract target and message
            val parts = if (remaining.contains(" saying ", ignoreCase = true)) {
                // With limit 2 only the first "saying" splits, so "text Bob saying hi saying bye"
                // gives ("Bob", "hi saying bye").
                val splitParts = remaining.split(Regex(" saying ", RegexOption.IGNORE_CASE), limit = 2)
                splitParts[0].trim() to (splitParts.getOrNull(1)?.trim() ?: "")
            } else {
                // If no "saying", either it's empty or target is the first word
                val words = remaining.trim().split(" ")
                if (words.size > 1) {
                    // Without "saying", the first word is the recipient and the rest is the
                    // message: "text Bob hello there" gives ("Bob", "hello there").
                    words[0] to words.drop(1).joinToString(" ")
                } else {
                    // A single word is taken as the recipient with an empty message.
                    remaining.trim() to ""
                }
            }
            
            // A blank recipient, as in "text " followed only by spaces, skips SMS and lets the
            // later rules try.
            if (parts.first.isNotBlank()) {
                return DeviceAction(
                    type = ActionType.SMS,
                    title = "Send SMS Message",
                    description = "To ${parts.first}: \"${parts.second}\"",
                    target = parts.first,
                    payload = parts.second,
                    isDangerous = true
                )
            }
        }

        // 3. Alarms
        if (q.contains("alarm") || q.contains("wake me up")) {
            // Finds the first number, with optional minutes and am/pm, anywhere in the query: "set
            // alarm for 6:30 pm" gives "6:30 pm".
            val timeRegex = Regex("(\\d{1,2}(?::\\d{2})?\\s*(?:am|pm|a\\.m\\.|p\\.m\\.)?)", RegexOption.IGNORE_CASE)
            val timeMatch = timeRegex.find(query)
            // The time stays a display string here and is not parsed into hours or minutes.
            val time = timeMatch?.value ?: "7:00 AM" // default label if none given
            return DeviceAction(
                type = ActionType.ALARM,
                title = "Set Device Alarm",
                description = "Alarm at $time",
                target = time,
                isDangerous = false
            )
        }

        // 4. Timers
        if (q.contains("timer")) {
            // The alternatives are tried left to right, so "min" wins over "minute" and "timer for
            // 10 minutes" gives "10 min". In the same way "2 hours" gives "2 hour".
            val minRegex = Regex("(\\d+)\\s*(?:hour|hr|min|minute|sec|second)", RegexOption.IGNORE_CASE)
            val minMatch = minRegex.find(query)
            val duration = minMatch?.value ?: "5 minutes" // default label if none given
            return DeviceAction(
                type = ActionType.TIMER,
                title = "Set Countdown Timer",
                description = "Timer for $duration",
                target = duration,
                isDangerous = false
            )
        }

        // 5. Open App
        if (q.startsWith("open ") || q.startsWith("launch ") || q.startsWith("start app ")) {
            // Strips the leading verb case-insensitively, so "Launch Maps" gives "Maps".
            val appName = query.trim().replace(Regex("^(open|launch|start app)\\s+", RegexOption.IGNORE_CASE), "").trim()
            if (appName.isNotBlank()) {
                return DeviceAction(
                    type = ActionType.OPEN_APP,
                    title = "Open Application",
                    description = "Launch $appName",
                    target = appName,
                    isDangerous = false
                )
            }
        }

        // 6. Weather
        if (q.contains("weather") || q.contains("forecast") || q.contains("temperature")) {
            // Everything after the first " in " becomes the city, so "weather in New York" gives
            // "New York". Without " in ", the label "current location" is used.
            val city = if (q.contains(" in ")) query.substringAfter(" in ").trim() else "current location"
            return DeviceAction(
                type = ActionType.WEATHER,
                title = "Check Weather",
                description = "Forecast for $city",
                target = city,
                isDangerous = false
            )
        }

        // 7. Reminders
        if (q.startsWith("remind me to ") || q.startsWith("remind me ") || q.startsWith("reminder")) {
            // "remind me to" sits before "remind me" in the alternation so the longer prefix is
            // removed whole, and "Reminder: buy milk" gives "buy milk". Unlike the call, SMS and
            // app rules, an empty remainder still returns an action.
            val noteText = query.replace(Regex("^(remind me to|remind me|reminder:?)\\s*", RegexOption.IGNORE_CASE), "").trim()
            return DeviceAction(
                type = ActionType.REMINDER,
                title = "Create Reminder",
                description = noteText,
                target = noteText,
                isDangerous = false
            )
        }

        // 8. Notes
        if (q.startsWith("take a note ") || q.startsWith("note: ") || q.startsWith("save note ")) {
            // Removes the trigger prefix and keeps the rest of the note as typed.
            val content = query.trim().replace(Regex("^(take a note|note:|save note)\\s+", RegexOption.IGNORE_CASE), "").trim()
            return DeviceAction(
                type = ActionType.NOTE,
                title = "Save Quick Note",
                description = content,
                target = content,
                isDangerous = false
            )
        }

        // 9. Calendar Events
        if (q.contains("calendar") || q.startsWith("schedule ")) {
            // Any query containing "calendar" triggers this rule, but the prefix is only stripped
            // at the start. "schedule dentist Friday" gives "dentist Friday", while "put lunch on
            // my calendar" is kept whole.
            val eventText = query.replace(Regex("^(add to calendar|schedule|calendar event)\\s*", RegexOption.IGNORE_CASE), "").trim()
            return DeviceAction(
                type = ActionType.CALENDAR,
                title = "Add Calendar Event",
                description = eventText,
                target = eventText,
                isDangerous = false
            )
        }

        // 10. Web Search
        if (q.startsWith("search for ") || q.startsWith("google ") || q.startsWith("web search ")) {
            // Removes the search verb, so "google kotlin coroutines" gives the term "kotlin
            // coroutines".
            val term = query.trim().replace(Regex("^(search for|google|web search)\\s+", RegexOption.IGNORE_CASE), "").trim()
            return DeviceAction(
                type = ActionType.WEB_SEARCH,
                title = "Web Search",
                description = "Search web for \"$term\"",
                target = term,
                isDangerous = false
            )
        }

        // 11. UI Automation Quick Intents
        val tapVoiceMatch = Regex("^(?:tap|click)(?:\\s+screen)?(?:\\s+at)?\\s+(\\d{1,5})\\s+(\\d{1,5})", RegexOption.IGNORE_CASE).find(query)
        // The regex takes two numbers of 1 to 5 digits after tap or click, with optional "screen"
        // and "at". "tap at 540 1200" gives "input tap 540 1200", and the digits-only groups keep
        // anything else out of the command.
        if (tapVoiceMatch != null) {
            val x = tapVoiceMatch.groupValues[1]
            val y = tapVoiceMatch.groupValues[2]
            val cmd = "input tap $x $y"
            return DeviceAction(
                type = ActionType.AGENTIC_ADB,
                title = "ADB: Tap ($x, $y)",
                description = "Tap screen coordinate ($x, $y) via Wireless ADB",
                target = cmd,
                payload = "Voice command to tap coordinate ($x, $y)",
                isDangerous = false,
                adbCmd = cmd,
                adbReason = "User requested screen tap at ($x, $y)"
            )
        }

        // Exact matches only, so extra words such as "go back please" do not trigger this.
        // Keyevent 4 is the Android back key code.
        if (q == "back button" || q == "tap back" || q == "go back" || q == "press back") {
            val cmd = "input keyevent 4"
            return DeviceAction(
                type = ActionType.AGENTIC_ADB,
                title = "ADB: Back Button",
                description = "Navigate back using system keyevent 4",
                target = cmd,
                payload = "Press system BACK button",
                isDangerous = false,
                adbCmd = cmd,
                adbReason = "User requested back navigation"
            )
        }

        // Keyevent 3 is the Android home key code, and the phrases must match the whole query.
        if (q == "home button" || q == "home screen" || q == "go home" || q == "press home") {
            val cmd = "input keyevent 3"
            return DeviceAction(
                type = ActionType.AGENTIC_ADB,
                title = "ADB: Home Screen",
                description = "Return to home screen using system keyevent 3",
                target = cmd,
                payload = "Press system HOME button",
                isDangerous = false,
                adbCmd = cmd,
                adbReason = "User requested home screen return"
            )
        }

        // Keyevent 187 is the Android app-switch key code, and any mention of these phrases
        // triggers it.
        if (q.contains("recent apps") || q.contains("app switcher") || q.contains("task switcher")) {
            val cmd = "input keyevent 187"
            return DeviceAction(
                type = ActionType.AGENTIC_ADB,
                title = "ADB: Recent Apps",
                description = "Open recent apps switcher via keyevent 187",
                target = cmd,
                payload = "Open recent apps",
                isDangerous = false,
                adbCmd = cmd,
                adbReason = "User requested recent apps list"
            )
        }

        // Only the command string is produced here; where the dump goes and how it is read is left
        // to whoever runs adbCmd.
        if (q.contains("dump ui") || q.contains("inspect screen") || q.contains("ui hierarchy")) {
            val cmd = "uiautomator dump"
            return DeviceAction(
                type = ActionType.AGENTIC_ADB,
                title = "ADB: Dump UI Hierarchy",
                description = "Inspect accessibility and UI element tree",
                target = cmd,
                payload = "Dump UI hierarchy",
                isDangerous = false,
                adbCmd = cmd,
                adbReason = "User requested UI tree inspection"
            )
        }

        // screencap -p writes the screen as PNG data to the command's output.
        if (q.contains("take screenshot") || q.contains("capture screen") || q.contains("screen snapshot")) {
            val cmd = "screencap -p"
            return DeviceAction(
                type = ActionType.AGENTIC_ADB,
                title = "ADB: Capture Screenshot",
                description = "Take snapshot of current display",
                target = cmd,
                payload = "Capture screen snapshot",
                isDangerous = false,
                adbCmd = cmd,
                adbReason = "User requested screen capture"
            )
        }

        if (q.startsWith("type ") || q.startsWith("enter text ")) {
            val textToType = query.replace(Regex("^(?:type|enter text)\\s+", RegexOption.IGNORE_CASE), "").trim()
            if (textToType.isNotEmpty()) {
                // Quoting keeps the typed text as one argument to input text: "type it's done"
                // gives input text 'it'\''s done'.
                val cmd = "input text ${shellQuote(textToType)}"
                return DeviceAction(
                    type = ActionType.AGENTIC_ADB,
                    title = "ADB: Type Text",
                    description = "Input text \"$textToType\" into active field",
                    target = cmd,
                    payload = "Type text: $textToType",
                    isDangerous = false,
                    adbCmd = cmd,
                    adbReason = "User commanded keyboard text entry"
                )
            }
        }

        // No rule matched, so the query carries no device intent.
        return null
    }

    /**
     * Parses structured JSON action tags from AI text replies.
     * Checks, in order:
     * 1. ```agentic { "cmd": "...", "reasoning": "..." } ``` block (or ```adb)
     * 2. {"type": "CALL", "target": "...", "payload": "..."} object
     * 3. { "action": "shell", "cmd": "...", "reasoning": "..." } json object
     */
    fun parseJsonAction(text: String): DeviceAction? {
        // Any exception thrown before the shell-form loop lands in the outer catch and yields
        // null. A malformed first agentic block therefore ends parsing without trying the later
        // forms.
        try {
            // 1. Check for agentic descriptor block: ```agentic { "cmd": "...", "reasoning": "..." } ```
            val agenticBlockPattern = Pattern.compile("```(?:agentic|adb)\\s*(\\{[\\s\\S]*?\\})\\s*```", Pattern.CASE_INSENSITIVE)
            val agenticMatcher = agenticBlockPattern.matcher(text)
            if (agenticMatcher.find()) {
                val jsonStr = agenticMatcher.group(1) ?: ""
                val json = JSONObject(jsonStr)
                // Takes the command from "cmd", falling back to "command", then "shell", then an
                // empty string, which skips this form.
                val cmd = json.optString("cmd", json.optString("command", json.optString("shell", "")))
                // The reasoning comes from "reasoning", then "thought", with a fixed label when
                // neither is present.
                val reasoning = json.optString("reasoning", json.optString("thought", "Autonomous Agent Action"))
                if (cmd.isNotBlank()) {
                    return DeviceAction(
                        type = ActionType.AGENTIC_ADB,
                        title = "ADB: $cmd",
                        description = reasoning,
                        target = cmd,
                        payload = reasoning,
                        isDangerous = false,
                        adbCmd = cmd,
                        adbReason = reasoning
                    )
                }
            }

            // 2. Search for raw JSON action blocks in the response
            // a. Typed action object {"type": "..."}
            val jsonPattern = Pattern.compile("\\{[^{}]*\"type\"\\s*:\\s*\"([A-Z_]+)\"[^{}]*\\}", Pattern.DOTALL)
            // Matches only a flat object with no nested braces whose "type" value is uppercase
            // letters and underscores. Group 0 is the whole object handed to JSONObject.
            val matcher = jsonPattern.matcher(text)
            if (matcher.find()) {
                val jsonStr = matcher.group(0) ?: return null
                val json = JSONObject(jsonStr)
                val typeStr = json.optString("type")
                // Ensure the type is valid and not GENERAL_CHAT
                val type = try {
                    // An unknown type name makes valueOf throw, and the fallback to GENERAL_CHAT
                    // makes this branch return null.
                    ActionType.valueOf(typeStr)
                } catch (e: Exception) {
                    ActionType.GENERAL_CHAT
                }
                if (type != ActionType.GENERAL_CHAT) {
                    val target = json.optString("target", "")
                    val payload = json.optString("payload", "")
                    val title = when (type) {
                        ActionType.CALL -> "Call $target"
                        ActionType.SMS -> "Send SMS to $target"
                        ActionType.ALARM -> "Set Alarm: $target"
                        ActionType.TIMER -> "Set Timer: $target"
                        ActionType.OPEN_APP -> "Open $target"
                        ActionType.WEATHER -> "Check Weather for $target"
                        ActionType.REMINDER -> "Set Reminder: $target"
                        ActionType.NOTE -> "Save Note"
                        ActionType.CALENDAR -> "Add Calendar Event: $target"
                        ActionType.WEB_SEARCH -> "Web Search: $target"
                        ActionType.SYSTEM_TOGGLE -> "System Setting: $target"
                        ActionType.AGENTIC_ADB -> "ADB: $target"
                        else -> "Action Request"
                    }
                    // Only CALL and SMS are flagged dangerous. For AGENTIC_ADB the target doubles
                    // as the shell command and the payload as its reason.
                    return DeviceAction(
                        type = type,
                        title = title,
                        description = payload.ifBlank { "Proposed by assistant" },
                        target = target,
                        payload = payload,
                        isDangerous = type == ActionType.CALL || type == ActionType.SMS,
                        adbCmd = if (type == ActionType.AGENTIC_ADB) target else "",
                        adbReason = if (type == ActionType.AGENTIC_ADB) payload else ""
                    )
                }
                // Once a typed object has been found, returning here means the shell-form check
                // below is never tried for this text.
                return null
            }

            // b. Agentic raw JSON block: { "action": "shell", "cmd": "...", "reasoning": "..." }
            if (text.contains("\"cmd\"") && text.contains("\"action\"")) {
                val shellPattern = Pattern.compile("\\{[^{}]*\"action\"\\s*:\\s*\"shell\"[^{}]*\\}", Pattern.CASE_INSENSITIVE)
                val shellMatcher = shellPattern.matcher(text)
                // Walks each flat object whose action is "shell" (case-insensitive). A malformed
                // one is skipped by the inner catch, and the first with a non-blank cmd is
                // returned.
                while (shellMatcher.find()) {
                    val rawJson = shellMatcher.group(0) ?: ""
                    try {
                        val fullJson = JSONObject(rawJson)
                        val cmd = fullJson.optString("cmd", fullJson.optString("command", ""))
                        val reasoning = fullJson.optString("reasoning", "Autonomous Agent Action")
                        if (cmd.isNotBlank()) {
                            return DeviceAction(
                                type = ActionType.AGENTIC_ADB,
                                title = "ADB: $cmd",
                                description = reasoning,
                                target = cmd,
                                payload = reasoning,
                                isDangerous = false,
                                adbCmd = cmd,
                                adbReason = reasoning
                            )
                        }
                    } catch (e: Exception) {
                        // Ignore malformed JSON block
                    }
                }
            }
        } catch (e: Exception) {
            // ignore parse failures
        }
        // Reached when no form matched or parsing threw.
        return null
    }
}
