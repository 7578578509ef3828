/*
 * Evidence that holds a snapshot digest string along with its summary.
 */
package com.miviren.synapse.core

data class SnapshotEvidence(val snapshotDigest: String, override val summary: String) : Evidence
