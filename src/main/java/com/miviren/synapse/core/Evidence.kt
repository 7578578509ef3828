/*
 * Common shape for tool results: every implementation exposes a summary string.
 */
package com.miviren.synapse.core

interface Evidence {
    val summary: String
}
