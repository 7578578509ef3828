/*
 * An image that AnthropicProvider sends as a base64 source block.
 */
package com.miviren.synapse.provider

data class Attachment(
    val mimeType: String,
    val base64Data: String
)
