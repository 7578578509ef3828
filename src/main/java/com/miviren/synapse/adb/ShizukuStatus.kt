/*
 * Stages that checkStatus reports, from missing app through authorized, plus a query-error state.
 */
package com.miviren.synapse.adb

enum class ShizukuStatus {
    NOT_INSTALLED,
    SERVICE_DEAD,
    PERMISSION_NEEDED,
    AUTHORIZED,
    UNAVAILABLE
}
