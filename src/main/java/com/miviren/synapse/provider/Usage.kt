/*
 * Counts prompt and completion tokens as two separate integers.
 */
package com.miviren.synapse.provider

data class Usage(
    val promptTokens: Int,
    val completionTokens: Int
)
