/*
 * One piece of a reply: text, tool call, or end status.
 */
package com.miviren.synapse.provider

data class Chunk(
    val text: String? = null,
    val toolCallDelta: ToolCallDelta? = null,
    val finishReason: FinishReason? = null,
    val usage: Usage? = null
)
