/*
 * Records one agent-issued command with its reasoning, output and outcome; id and timestamp
 * default at creation.
 */
package com.miviren.synapse.adb

import java.util.UUID

data class AgenticLogEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val command: String,
    val reasoning: String,
    val output: String,
    val isSuccess: Boolean
)
