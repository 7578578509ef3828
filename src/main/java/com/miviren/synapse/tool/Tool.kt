package com.miviren.synapse.tool

import com.miviren.synapse.core.Evidence
import com.miviren.synapse.provider.ToolSpec

/**
 * Uniform interface to execute local/shell tasks as backing actions of tool calls.
 */
interface Tool {
    val spec: ToolSpec
    /**
     * Implementations may throw; ToolBrokerImpl turns any Exception into ErrorEvidence.
     */
    suspend fun execute(args: Map<String, String>): Evidence
}
