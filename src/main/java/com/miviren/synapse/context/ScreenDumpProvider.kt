/*
 * Supplies the active package name and the screen hierarchy as text, both from suspending calls.
 */
package com.miviren.synapse.context

interface ScreenDumpProvider {
    suspend fun getActivePackage(): String
    suspend fun getScreenHierarchy(): String
}
