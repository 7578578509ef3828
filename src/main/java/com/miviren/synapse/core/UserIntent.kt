/*
 * Holds the user's request as a single string value.
 */
package com.miviren.synapse.core

data class UserIntent(val intent: String)
