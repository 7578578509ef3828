/*
 * One tool invocation with a call id and string-valued arguments.
 */
package com.miviren.synapse.core

data class ToolCall(val callId: String, val tool: String, val args: Map<String, String>)
