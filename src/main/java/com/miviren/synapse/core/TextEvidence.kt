/*
 * Evidence implementation whose summary is simply the text it wraps.
 */
package com.miviren.synapse.core

data class TextEvidence(override val summary: String) : Evidence
