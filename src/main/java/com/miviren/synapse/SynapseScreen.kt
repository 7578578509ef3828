package com.miviren.synapse

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoMode
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The bottom-bar tabs in display order; route names the nav destination and the "nav_tab_<route>" test tag.
 */
enum class SynapseScreen(val route: String, val title: String, val icon: ImageVector) {
    CONSOLE("console", "Console", Icons.Default.Terminal),
    HISTORY("history", "History", Icons.Default.History),
    AUTOMATIONS("automations", "Automations", Icons.Default.AutoMode),
    SETTINGS("settings", "Settings", Icons.Default.Settings)
}
