/*
 * Gives a model-free verdict: error evidence fails at once, and anything else gets null so the
 * caller decides.
 */
package com.miviren.synapse.verifier

import com.miviren.synapse.core.ErrorEvidence
import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.UserIntent

class HeuristicVerifier {
    /**
     * Never returns true.
     */
    fun verify(evidence: Evidence, intent: UserIntent): Boolean? {
        if (evidence is ErrorEvidence) {
            return false
        }
        // return null to defer to Vision LLM
        return null
    }
}
