/*
 * Wraps the given routine fields in a RoutineEntity, always enabled, and passes it to the
 * repository; stepsRaw is kept as given for runRoutineSteps to parse.
 */
package com.miviren.synapse.ui

import com.miviren.synapse.data.local.RoutineEntity

internal suspend fun SynapseViewModel.saveRoutineEntry(
    name: String,
    description: String,
    triggerType: String,
    triggerValue: String,
    stepsRaw: String
) {
    val entity = RoutineEntity(
        name = name,
        description = description,
        triggerType = triggerType,
        triggerValue = triggerValue,
        isEnabled = true,
        stepsRaw = stepsRaw
    )
    repository.saveRoutine(entity)
}
