/*
 * Holds an Int action count and a Long wallMs value, compared by value as a data class.
 */
package com.miviren.synapse.core

data class TaskBudget(val actions: Int, val wallMs: Long)
