/*
 * One chat message, with optional images sent ahead of its text.
 */
package com.miviren.synapse.provider

data class Envelope(
    val role: Role,
    val text: String,
    val attachments: List<Attachment> = emptyList()
)
