/*
 * Holds reply text plus optional detected action, local-fallback flag and error message.
 */
package com.miviren.synapse.data.ai

import com.miviren.synapse.data.model.DeviceAction

data class AiResult(
    val replyText: String,
    val detectedAction: DeviceAction? = null,
    val isLocalFallback: Boolean = false,
    val error: String? = null
)
