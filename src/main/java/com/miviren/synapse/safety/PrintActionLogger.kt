/*
 * Writes each event to standard output, prefixed with its class's simple name.
 */
package com.miviren.synapse.safety

import com.miviren.synapse.core.TaskEvent

class PrintActionLogger : ActionLogger {
    override suspend fun log(event: TaskEvent) {
        println("ACTION LOG: ${event::class.java.simpleName} - $event")
    }
}
