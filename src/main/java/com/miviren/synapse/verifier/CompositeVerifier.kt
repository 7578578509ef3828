/*
 * Asks the heuristic verifier first and calls the vision verifier only when the heuristic verifier
 * gives no verdict.
 */
package com.miviren.synapse.verifier

import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.UserIntent

class CompositeVerifier(
    private val heuristicVerifier: HeuristicVerifier,
    private val visionVerifier: VisionVerifier
) : Verifier {
    override suspend fun verify(evidence: Evidence, intent: UserIntent): Boolean {
        val result = heuristicVerifier.verify(evidence, intent)
        // A false from heuristics also returns here, so error evidence never reaches the model.
        if (result != null) {
            return result
        }
        return visionVerifier.verify(evidence, intent)
    }
}
