package com.miviren.synapse.safety

import com.miviren.synapse.core.ToolCall

class GuardrailValidator {
    private val blockedCommands = listOf(
        "rm", "mkfs", "dd", "reboot", "wipe", "uninstall"
    )

    fun isAllowed(toolCall: ToolCall): Boolean {
        if (toolCall.tool == "adb_shell") {
            val command = toolCall.args["command"] ?: return false
            // Block when a blocked command appears as a whole word, including after a path,
            // a shell operator, a substitution or quoting
            val words = command
                .replace(Regex("[\\\\'\"]"), "")
                .split(Regex("[^A-Za-z0-9_.-]+"))
            if (blockedCommands.any { words.contains(it) }) {
                return false
            }
        }
        return true
    }
}
