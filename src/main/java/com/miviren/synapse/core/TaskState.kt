/*
 * Lifecycle states of a task; applyEvent never produces PLANNING or EXECUTING.
 */
package com.miviren.synapse.core

enum class TaskState {
    ACCEPTED, PLANNING, PLANNED, VALIDATED, EXECUTING, EXECUTED, OBSERVED, VERIFIED, REVERIFY, FAILED, CANCELLED
}
