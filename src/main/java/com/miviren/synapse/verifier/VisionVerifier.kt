/*
 * Asks a chat model whether an action succeeded by sending one user message that embeds the intent
 * and the evidence summary. Only a reply of YES, in any letter case, counts as success.
 */
package com.miviren.synapse.verifier

import com.miviren.synapse.core.Evidence
import com.miviren.synapse.core.UserIntent
import com.miviren.synapse.provider.ByokProvider
import com.miviren.synapse.provider.Envelope
import com.miviren.synapse.provider.Role
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.toList

class VisionVerifier(private val provider: ByokProvider) {
    suspend fun verify(evidence: Evidence, intent: UserIntent): Boolean {
        // Send a prompt asking "Did the previous action succeed?"
        val prompt = """
            You are a verification agent. 
            The user's intent was: "${intent.intent}"
            The system returned this evidence: "${evidence.summary}"
            
            Did the action succeed? Respond with exactly YES or NO.
        """.trimIndent()
        
        val messages = listOf(
            Envelope(Role.USER, prompt)
        )
        
        // Any exception from the provider or the stream counts as a NO; cancellation propagates.
        return try {
            val textFlow = provider.chat(messages, emptyList())
            // Collects the whole stream before deciding, so the verdict waits until the model
            // finishes replying.
            val chunks = textFlow.toList()
            // Drops chunks with no text. For example, "Ye", a null chunk and "s." join to "Yes.",
            // and that reply fails the exact match below because of the period.
            val responseText = chunks.mapNotNull { it.text }.joinToString("").trim()
            responseText.equals("YES", ignoreCase = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }
}
