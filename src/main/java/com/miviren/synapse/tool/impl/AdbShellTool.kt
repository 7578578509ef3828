/*
 * Runs a shell command taken from the call's args through ShizukuManager and returns its output as
 * TextEvidence.
 */
package com.miviren.synapse.tool.impl

import com.miviren.synapse.adb.ShizukuManager
import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.TextEvidence
import com.miviren.synapse.provider.ToolSpec
import com.miviren.synapse.tool.Tool

class AdbShellTool(private val shizukuManager: ShizukuManager) : Tool {
    override val spec = ToolSpec(
        name = "adb_shell",
        jsonSchema = """
            {
                "type": "object",
                "properties": {
                    "command": { "type": "string", "description": "The adb shell command to run" }
                },
                "required": ["command"]
            }
        """.trimIndent(),
        description = "Run an adb shell command (e.g. input tap x y, am start -n pkg/cls)"
    )

    override suspend fun execute(args: Map<String, String>): Evidence {
        // Only the key named in the schema's required list is read, and any other args are
        // ignored.
        val command = args["command"] ?: throw IllegalArgumentException("Missing command")
        // The command string is passed unchanged; getOrThrow rethrows a failed Result, which
        // ToolBrokerImpl reports as ErrorEvidence.
        return TextEvidence(shizukuManager.executeCommand(command).getOrThrow())
    }
}
