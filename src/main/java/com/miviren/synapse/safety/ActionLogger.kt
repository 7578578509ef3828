/*
 * Defines a suspending sink that receives each TaskEvent to record.
 */
package com.miviren.synapse.safety

import com.miviren.synapse.core.TaskEvent

interface ActionLogger {
    suspend fun log(event: TaskEvent)
}
