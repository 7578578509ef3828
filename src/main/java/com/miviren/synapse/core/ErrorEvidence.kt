/*
 * Evidence that carries an error message along with the shared summary.
 */
package com.miviren.synapse.core

data class ErrorEvidence(val errorMsg: String, override val summary: String) : Evidence
