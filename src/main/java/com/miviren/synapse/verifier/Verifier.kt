/*
 * Common contract: does the evidence show the user's intent succeeded?
 */
package com.miviren.synapse.verifier

import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.UserIntent

interface Verifier {
    suspend fun verify(evidence: Evidence, intent: UserIntent): Boolean
}
