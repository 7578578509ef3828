/*
 * Immutable snapshot of Shizuku state; the defaults describe a dead service with unknown version
 * and uid, and no access.
 */
package com.miviren.synapse.adb

data class ShizukuConnectionInfo(
    val status: ShizukuStatus = ShizukuStatus.SERVICE_DEAD,
    val isAvailable: Boolean = false,
    val isGranted: Boolean = false,
    val version: Int = -1,
    val uid: Int = -1,
    val isRoot: Boolean = false,
    val details: String = ""
)
