/*
 * Enumerates the user, assistant and system roles.
 */
package com.miviren.synapse.provider

enum class Role { USER, ASSISTANT, SYSTEM }
