/*
 * Finds the Tool whose spec name matches the ToolCall's tool field and runs it with the call's
 * args on the IO dispatcher.
 */
package com.miviren.synapse.tool

import com.miviren.synapse.agent.ToolBroker
import com.miviren.synapse.core.ErrorEvidence
import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.ToolCall
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ToolBrokerImpl(
    private val tools: List<Tool>
) : ToolBroker {
    /**
     * With duplicate spec names, associateBy keeps the last tool in the list.
     */
    private val toolMap = tools.associateBy { it.spec.name }

    override suspend fun execute(toolCall: ToolCall): Evidence = withContext(Dispatchers.IO) {
        // An unknown tool name and a thrown exception both return ErrorEvidence rather than
        // propagating; only cancellation propagates.
        val tool = toolMap[toolCall.tool]
            ?: return@withContext ErrorEvidence("Tool ${toolCall.tool} not found", "Tool not found")
        
        try {
            tool.execute(toolCall.args)
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so without this rethrow the next catch
            // would swallow cancellation.
            throw e
        } catch (e: Exception) {
            ErrorEvidence(e.message ?: "Unknown error", "Execution failed")
        }
    }
}
