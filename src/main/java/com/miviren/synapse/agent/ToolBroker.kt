/*
 * Runs a single ToolCall as a suspending call and reports its outcome as Evidence.
 */
package com.miviren.synapse.agent

import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.ToolCall

interface ToolBroker {
    suspend fun execute(toolCall: ToolCall): Evidence
}
