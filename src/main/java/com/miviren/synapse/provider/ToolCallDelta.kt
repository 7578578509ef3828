/*
 * Holds one partial tool call piece; any field may be null.
 */
package com.miviren.synapse.provider

data class ToolCallDelta(val callId: String?, val name: String?, val argumentsDelta: String?)
