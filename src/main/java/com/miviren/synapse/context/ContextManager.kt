/*
 * Appends the active package and screen hierarchy from a ScreenDumpProvider, wrapped in
 * SCREEN_STATE tags, to the text of the last USER envelope, and returns the result as a new list.
 */
package com.miviren.synapse.context

import com.miviren.synapse.provider.Envelope
import com.miviren.synapse.provider.Role

class ContextManager(
    private val screenDumpProvider: ScreenDumpProvider
) {
    suspend fun injectContext(envelopes: List<Envelope>): List<Envelope> {
        // An empty input returns at once, without querying the provider.
        if (envelopes.isEmpty()) return envelopes

        // Both provider reads run before the USER check, so they still happen when nothing ends up
        // appended.
        val activePackage = screenDumpProvider.getActivePackage()
        val hierarchy = screenDumpProvider.getScreenHierarchy()

        val contextBlock = """
            <SCREEN_STATE>
            <ACTIVE_PACKAGE>$activePackage</ACTIVE_PACKAGE>
            <HIERARCHY>
            $hierarchy
            </HIERARCHY>
            </SCREEN_STATE>
        """.trimIndent()

        // Append the screen state to the text of the last USER envelope.
        val lastUserIndex = envelopes.indexOfLast { it.role == Role.USER }
        if (lastUserIndex == -1) return envelopes

        // Edits a copy, so the caller's list stays unchanged.
        val updatedEnvelopes = envelopes.toMutableList()
        val lastUser = updatedEnvelopes[lastUserIndex]
        
        updatedEnvelopes[lastUserIndex] = lastUser.copy(
            text = "${lastUser.text}\n\n$contextBlock"
        )

        return updatedEnvelopes
    }
}
