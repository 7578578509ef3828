/*
 * Describes a tool by name, JSON schema text and description.
 */
package com.miviren.synapse.provider

data class ToolSpec(val name: String, val jsonSchema: String, val description: String)
