/*
 * Clicks an accessibility node chosen by text or resource-id by sending one command string to
 * SynapseAccessibilityManager and returning its reply as TextEvidence.
 */
package com.miviren.synapse.tool.impl

import com.miviren.synapse.adb.SynapseAccessibilityManager
import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.TextEvidence
import com.miviren.synapse.provider.ToolSpec
import com.miviren.synapse.tool.Tool

class AccessibilityClickTool(private val accessibilityManager: SynapseAccessibilityManager) : Tool {
    /**
     * jsonSchema is a JSON Schema object; its required "target" must match the args key read
     * in execute.
     */
    override val spec = ToolSpec(
        name = "accessibility_click",
        jsonSchema = """
            {
                "type": "object",
                "properties": {
                    "target": { "type": "string", "description": "The text or resource-id of the node to click" }
                },
                "required": ["target"]
            }
        """.trimIndent(),
        description = "Click an element by its accessibility node text or ID"
    )

    override suspend fun execute(args: Map<String, String>): Evidence {
        // A missing target throws here, and ToolBrokerImpl turns that into ErrorEvidence carrying
        // the exception message.
        val target = args["target"] ?: throw IllegalArgumentException("Missing target")
        // The target is appended after one space, so target "Send" yields
        // "accessibility_find_and_click Send"; getOrThrow rethrows a failed Result.
        return TextEvidence(accessibilityManager.executeCommand("accessibility_find_and_click $target").getOrThrow())
    }
}
