package com.miviren.synapse.provider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class AnthropicProvider : ByokProvider {
    override suspend fun chat(
        messages: List<Envelope>,
        tools: List<ToolSpec>
    ): Flow<Chunk> = flow {
        // TODO: Implement actual Anthropic API call
        emit(Chunk(text = "Anthropic not fully implemented yet", finishReason = FinishReason.ERROR))
    }
}
