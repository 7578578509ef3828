/*
 * Why a reply ended, mapped from the provider's stop reason.
 */
package com.miviren.synapse.provider

enum class FinishReason {
    STOP, TOOL_CALL, LENGTH, SAFETY, ERROR
}
