/*
 * Holds one chip: its shown label, the prompt sent on tap, and its leading icon.
 */
package com.miviren.synapse.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class QuickActionItem(
    val label: String,
    val prompt: String,
    val icon: ImageVector
)
