package com.miviren.synapse.provider

import kotlinx.coroutines.flow.Flow

/**
 * Common interface for LLM providers.
 */
interface ByokProvider {
    /**
     * Sends messages to the LLM and returns a stream of chunks.
     */
    suspend fun chat(messages: List<Envelope>, tools: List<ToolSpec>): Flow<Chunk>
}
