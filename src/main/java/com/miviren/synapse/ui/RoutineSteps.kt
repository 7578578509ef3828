/*
 * Runs a routine's steps in order through actionExecutor, then announces completion by voice using
 * the current voice mode.
 */
package com.miviren.synapse.ui

import com.miviren.synapse.data.local.RoutineEntity
import com.miviren.synapse.data.model.ActionType
import com.miviren.synapse.data.model.DeviceAction

internal suspend fun SynapseViewModel.runRoutineSteps(routine: RoutineEntity) {
    val stepsList = routine.stepsRaw.split(";")
    for (step in stepsList) {
        if (step.isBlank()) continue
        // Format is "TYPE:PAYLOAD"
        val parts = step.split(":", limit = 2)
        val typeString = parts[0].trim()
        val payload = parts.getOrNull(1)?.trim() ?: ""
        
        // valueOf is case-sensitive, and any unknown type name runs the step as GENERAL_CHAT.
        val type = try {
            ActionType.valueOf(typeString)
        } catch (e: Exception) {
            ActionType.GENERAL_CHAT
        }
        
        val stepAction = DeviceAction(
            type = type,
            title = "Routine: ${routine.name}",
            description = "Step: $typeString",
            payload = payload
        )
        actionExecutor.execute(stepAction)
    }
    voiceManager.speak("Completed routine: ${routine.name}", preferences.voiceMode.value)
}
