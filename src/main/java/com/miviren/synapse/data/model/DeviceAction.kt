package com.miviren.synapse.data.model

/**
 * An action staged for the device. isDangerous marks the high-risk ones that always need
 * confirmation; adbCmd and adbReason are set for AGENTIC_ADB only.
 */
data class DeviceAction(
    val type: ActionType,
    val title: String,
    val description: String = "",
    val target: String = "",
    val payload: String = "",
    val isDangerous: Boolean = false,
    val adbCmd: String = "",
    val adbReason: String = ""
)
