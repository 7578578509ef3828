/*
 * Copies each emitted list of chat messages into the view model's _currentMessages, replacing the
 * previous value.
 */
package com.miviren.synapse.ui

import com.miviren.synapse.data.local.ChatMessageEntity
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentMessagesCollector(
    private val viewModel: SynapseViewModel
) : FlowCollector<List<ChatMessageEntity>> {
    override suspend fun emit(value: List<ChatMessageEntity>) {
        viewModel._currentMessages.value = value
    }
}
