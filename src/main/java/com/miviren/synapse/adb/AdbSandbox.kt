/*
 * Checks a shell command before it runs on the device and classifies it. The input is trimmed and
 * one leading "adb shell " or "shell " is removed. The result is rejected if it is empty or
 * matches any blocked pattern. Otherwise it is tested against the allowlisted command shapes in
 * order, and the first match returns a rewritten canonical command with a risk level and a
 * readable description. A command that matches no shape is still returned as allowed, marked HIGH,
 * whose requiresStrictConsent flag is the only true one.
 */
package com.miviren.synapse.adb

object AdbSandbox {

    // Commands strictly prohibited for security, destruction, or privacy hazards
    private val DANGEROUS_PATTERNS = listOf(
        Regex("\\brm\\b", RegexOption.IGNORE_CASE),
        Regex("\\bmkfs\\b", RegexOption.IGNORE_CASE),
        Regex("\\bformat\\b", RegexOption.IGNORE_CASE),
        Regex("\\bdd\\b", RegexOption.IGNORE_CASE),
        Regex("\\breboot\\b", RegexOption.IGNORE_CASE),
        Regex("\\brecovery\\b", RegexOption.IGNORE_CASE),
        Regex("\\bshutdown\\b", RegexOption.IGNORE_CASE),
        Regex("\\bsu\\b", RegexOption.IGNORE_CASE),
        Regex("\\bsh\\b", RegexOption.IGNORE_CASE),
        Regex("\\bbash\\b", RegexOption.IGNORE_CASE),
        Regex("\\bchmod\\b", RegexOption.IGNORE_CASE),
        Regex("\\bchown\\b", RegexOption.IGNORE_CASE),
        Regex("\\bmount\\b", RegexOption.IGNORE_CASE),
        Regex("\\bkill\\b", RegexOption.IGNORE_CASE),
        Regex("\\bcat\\s+/dev/", RegexOption.IGNORE_CASE),
        Regex("[;&|`$><]"), // Prevent piping, subshells, or redirection characters
        Regex("\\bcurl\\b", RegexOption.IGNORE_CASE), // Prevent exfiltration over networks
        Regex("\\bwget\\b", RegexOption.IGNORE_CASE),
        Regex("\\bnc\\b", RegexOption.IGNORE_CASE)
    )

    // Allowed coordinates/input parsing
    private val TAP_REGEX = Regex("^input\\s+tap\\s+(\\d{1,5})\\s+(\\d{1,5})$")
    /**
     * Takes four coordinates and an optional duration; when the duration is absent, Kotlin reports
     * its group value as "", not null.
     */
    private val SWIPE_REGEX = Regex("^input\\s+swipe\\s+(\\d{1,5})\\s+(\\d{1,5})\\s+(\\d{1,5})\\s+(\\d{1,5})(?:\\s+(\\d{1,5}))?$")
    /**
     * Accepts either a numeric keycode of up to three digits or a KEYCODE_ name of uppercase
     * letters, digits and underscores; lowercase names fall through to the generic case.
     */
    private val KEYEVENT_REGEX = Regex("^input\\s+keyevent\\s+(\\d{1,3}|KEYCODE_[A-Z0-9_]+)$")
    /**
     * Captures everything after "input text ", spaces included, but any text holding a blocked
     * word or character has already been rejected by then.
     */
    private val TEXT_REGEX = Regex("^input\\s+text\\s+(.+)$")
    
    // Allowed agent visual/system inspector commands
    private val AM_START_REGEX = Regex("^am\\s+start\\s*(?:-a\\s+([A-Za-z0-9_.]+))?\\s*(?:-n\\s+([A-Za-z0-9_.]+/[A-Za-z0-9_.]+))?\\s*(?:-d\\s+([A-Za-z0-9_.:/?#&=%-]+))?\\s*$")
    private val AM_FORCE_STOP_REGEX = Regex("^am\\s+force-stop\\s+([A-Za-z0-9_.]+)$")
    private val PM_LIST_REGEX = Regex("^pm\\s+list\\s+packages(?:\\s+-(?:3|s|d|e))?$")
    /**
     * An output path is accepted here but never used, because the rewritten command always writes
     * to a fixed file.
     */
    private val UIAUTOMATOR_DUMP_REGEX = Regex("^uiautomator\\s+dump(?:\\s+([A-Za-z0-9_./-]+))?$")
    private val SCREENCAP_REGEX = Regex("^screencap\\s+-p(?:\\s+([A-Za-z0-9_./-]+))?$")
    private val WM_SIZE_REGEX = Regex("^wm\\s+size$")
    private val DUMPSYS_DISPLAYS_REGEX = Regex("^dumpsys\\s+window\\s+displays$")
    /**
     * Only the system, secure and global namespaces match; the allowlisted shapes are
     * case-sensitive, unlike the blocked patterns.
     */
    private val SETTINGS_GET_REGEX = Regex("^settings\\s+get\\s+(system|secure|global)\\s+([A-Za-z0-9_.]+)$")

    /**
     * denialReason is set only on rejections; sanitizedCommand is "" for empty input and the
     * unmodified payload for blocked input.
     */
    data class ValidationResult(
        val isAllowed: Boolean,
        val sanitizedCommand: String,
        val riskLevel: RiskLevel,
        val humanDescription: String,
        val denialReason: String? = null
    )

    /**
     * Of the three levels, only HIGH sets requiresStrictConsent.
     */
    sealed class RiskLevel(val name: String, val requiresStrictConsent: Boolean) {
        object LOW : RiskLevel("Low", false)
        object MEDIUM : RiskLevel("Medium", false)
        object HIGH : RiskLevel("High", true)
    }

    fun validateAndSanitize(rawCommand: String): ValidationResult {
        val trimmed = rawCommand.trim()
        // The prefix must include its trailing space, so a bare "adb shell" is left as the
        // payload, and only one prefix is stripped.
        val commandPayload = if (trimmed.startsWith("adb shell ")) {
            trimmed.removePrefix("adb shell ").trim()
        } else if (trimmed.startsWith("shell ")) {
            trimmed.removePrefix("shell ").trim()
        } else {
            trimmed
        }

        // Because trimmed ends in a non-space character, the payload can be empty only when the
        // raw command was blank.
        if (commandPayload.isEmpty()) {
            return ValidationResult(false, "", RiskLevel.HIGH, "Empty command", "Command string cannot be empty.")
        }

        // Block any dangerous command or pattern absolutely
        for (pattern in DANGEROUS_PATTERNS) {
            // All blocked patterns are checked before any allowlist shape, so "input text rm file"
            // is rejected even though it fits the text shape.
            if (pattern.containsMatchIn(commandPayload)) {
                return ValidationResult(
                    false,
                    commandPayload,
                    RiskLevel.HIGH,
                    "Blocked unsafe command",
                    "Command contains disallowed tokens or prohibited system operations: ${pattern.pattern}"
                )
            }
        }

        // Validate taps
        val tapMatch = TAP_REGEX.matchEntire(commandPayload)
        if (tapMatch != null) {
            // Rebuilding from parsed integers drops leading zeros, so "input tap 007 10" becomes
            // "input tap 7 10".
            val x = tapMatch.groupValues[1].toInt()
            val y = tapMatch.groupValues[2].toInt()
            return ValidationResult(
                true,
                "input tap $x $y",
                RiskLevel.LOW,
                "Tap screen coordinate ($x, $y)"
            )
        }

        // Validate swipes
        val swipeMatch = SWIPE_REGEX.matchEntire(commandPayload)
        if (swipeMatch != null) {
            val x1 = swipeMatch.groupValues[1].toInt()
            val y1 = swipeMatch.groupValues[2].toInt()
            val x2 = swipeMatch.groupValues[3].toInt()
            val y2 = swipeMatch.groupValues[4].toInt()
            // An empty fifth group gives a null toIntOrNull, so the default is 300 ms.
            val duration = swipeMatch.groupValues.getOrNull(5)?.toIntOrNull() ?: 300
            // Clamps to 50–5000 ms, so a request of 20 becomes 50 and 9000 becomes 5000.
            val boundedDuration = duration.coerceIn(50, 5000)
            return ValidationResult(
                true,
                "input swipe $x1 $y1 $x2 $y2 $boundedDuration",
                RiskLevel.LOW,
                "Swipe from ($x1, $y1) to ($x2, $y2) in ${boundedDuration}ms"
            )
        }

        // Validate key events
        val keyMatch = KEYEVENT_REGEX.matchEntire(commandPayload)
        if (keyMatch != null) {
            val key = keyMatch.groupValues[1]
            // Known keys get a friendly label whether given by name or number, e.g. "3" and
            // "KEYCODE_HOME" both give "Press HOME key".
            val description = when (key) {
                "KEYCODE_HOME", "3" -> "Press HOME key"
                "KEYCODE_BACK", "4" -> "Press BACK key"
                "KEYCODE_ENTER", "66" -> "Press ENTER key"
                "KEYCODE_VOLUME_UP", "24" -> "Increase Volume"
                "KEYCODE_VOLUME_DOWN", "25" -> "Decrease Volume"
                "KEYCODE_APP_SWITCH", "187" -> "Show Recent Apps (Task Switcher)"
                else -> "Press keycode $key"
            }
            return ValidationResult(
                true,
                "input keyevent $key",
                RiskLevel.LOW,
                description
            )
        }

        // Validate text input, escaping shell special characters
        val textMatch = TEXT_REGEX.matchEntire(commandPayload)
        if (textMatch != null) {
            val rawText = textMatch.groupValues[1]
            // The escaped text goes into the command, while the description shows the raw text the
            // caller supplied.
            val sanitizedText = sanitizeAdbText(rawText)
            return ValidationResult(
                true,
                "input text $sanitizedText",
                RiskLevel.LOW,
                "Input text: \"$rawText\""
            )
        }

        // Validate Activity launches (am start)
        if (AM_START_REGEX.matchEntire(commandPayload) != null) {
            // The launch command is passed through verbatim; if it is a bare "am start",
            // removePrefix finds no trailing space and the description repeats the whole command.
            return ValidationResult(
                true,
                commandPayload,
                RiskLevel.MEDIUM,
                "Launch application intent: ${commandPayload.removePrefix("am start ")}"
            )
        }

        // Validate Force Stops
        val stopMatch = AM_FORCE_STOP_REGEX.matchEntire(commandPayload)
        if (stopMatch != null) {
            // The package is re-emitted with single spacing, however many spaces separated it in
            // the input.
            val pkg = stopMatch.groupValues[1]
            return ValidationResult(
                true,
                "am force-stop $pkg",
                RiskLevel.MEDIUM,
                "Close / force stop app: $pkg"
            )
        }

        // Validate Packages List
        if (PM_LIST_REGEX.matches(commandPayload)) {
            // Returned unchanged, so any extra whitespace between words is kept.
            return ValidationResult(
                true,
                commandPayload,
                RiskLevel.LOW,
                "Query installed packages"
            )
        }

        // Validate UI dumps
        if (UIAUTOMATOR_DUMP_REGEX.matches(commandPayload)) {
            // Any user-supplied path is discarded in favour of this fixed dump location; screencap
            // below does the same.
            return ValidationResult(
                true,
                "uiautomator dump /sdcard/window_dump.xml",
                RiskLevel.LOW,
                "Inspect UI hierarchy & screen accessibility tree"
            )
        }

        // Validate screencap
        if (SCREENCAP_REGEX.matches(commandPayload)) {
            return ValidationResult(
                true,
                "screencap -p /sdcard/screen.png",
                RiskLevel.LOW,
                "Capture screen snapshot"
            )
        }

        // Validate WM size
        if (WM_SIZE_REGEX.matches(commandPayload)) {
            return ValidationResult(
                true,
                "wm size",
                RiskLevel.LOW,
                "Query display resolution"
            )
        }

        // Validate dumpsys window display
        if (DUMPSYS_DISPLAYS_REGEX.matches(commandPayload)) {
            return ValidationResult(
                true,
                "dumpsys window displays",
                RiskLevel.LOW,
                "Inspect window display metrics"
            )
        }

        // Validate Settings get
        val settingsMatch = SETTINGS_GET_REGEX.matchEntire(commandPayload)
        if (settingsMatch != null) {
            val nameSpace = settingsMatch.groupValues[1]
            val key = settingsMatch.groupValues[2]
            // Rebuilt with single spaces, and the description joins namespace and key with a dot,
            // e.g. "Read setting global.adb_enabled".
            return ValidationResult(
                true,
                "settings get $nameSpace $key",
                RiskLevel.LOW,
                "Read setting $nameSpace.$key"
            )
        }

        // Anything else is allowed but flagged as high risk
        return ValidationResult(
            true,
            commandPayload,
            RiskLevel.HIGH,
            "Generic shell command: $commandPayload"
        )
    }

    /**
     * Makes text safe as one argument for input text by turning each space into %s and
     * backslash-escaping shell metacharacters and quotes, e.g. "a b's" becomes "a%sb\'s".
     */
    private fun sanitizeAdbText(text: String): String {
        val sb = StringBuilder()
        for (ch in text) {
            when (ch) {
                ' ' -> sb.append("%s")
                '&', '|', '<', '>', ';', '\\', '$', '(', ')', '\'', '"' -> {
                    sb.append('\\').append(ch)
                }
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }
}
