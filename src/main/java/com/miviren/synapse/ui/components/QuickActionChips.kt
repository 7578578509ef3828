/*
 * Renders a fixed set of preset prompts as one horizontally scrolling row of assist chips. Each
 * chip shows its item's label and icon, and tapping it passes the item's prompt string, not the
 * label, to the caller's onActionClick callback. The row always draws every entry of the top-level
 * defaultQuickActions in list order, so changing the chips means editing that list. Theme colors
 * are applied with reduced alpha to give the chips a translucent surface and border.
 */
package com.miviren.synapse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miviren.synapse.ui.theme.CyanAccent
import com.miviren.synapse.ui.theme.GlassBorder
import com.miviren.synapse.ui.theme.GlassSurface
import com.miviren.synapse.ui.theme.TextPrimary

// Preset prompts shown as chips; the prompt text is passed to onActionClick.
val defaultQuickActions: List<QuickActionItem> = listOf(
    QuickActionItem("Alarm 7 AM", "Set alarm for 7:00 AM", Icons.Default.Alarm),
    QuickActionItem("Timer 5m", "Set a timer for 5 minutes", Icons.Default.HourglassBottom),
    QuickActionItem("Call Mom", "Call Mom", Icons.Default.Call),
    QuickActionItem("Send SMS", "Text Alex saying I am on my way", Icons.AutoMirrored.Filled.Chat),
    QuickActionItem("Weather", "What's the weather today?", Icons.Default.WbSunny),
    QuickActionItem("Open YouTube", "Open YouTube", Icons.Default.Apps),
    QuickActionItem("Take Note", "Take a note buy groceries tonight", Icons.Default.NoteAlt)
)

/**
 * The caller's modifier is applied first, and fillMaxWidth, scrolling and padding are chained
 * after it.
 */
@Composable
fun QuickActionChips(
    modifier: Modifier = Modifier,
    onActionClick: (String) -> Unit
) {
    // Remembering the scroll state keeps the row's scroll offset across recompositions instead of
    // resetting it to the start.
    val scrollState = rememberScrollState()

    // horizontalScroll comes before padding, so the 16 dp side padding belongs to the scrolled
    // content and moves with the chips rather than staying fixed at the row's edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The index only feeds the test tag: the first chip is tagged quick_action_chip_0 and the
        // seventh quick_action_chip_6, so reordering defaultQuickActions changes which chip each
        // tag finds.
        defaultQuickActions.forEachIndexed { index, action ->
            AssistChip(
                onClick = { onActionClick(action.prompt) },
                label = {
                    Text(
                        text = action.label,
                        color = TextPrimary,
                        fontSize = 12.sp
                    )
                },
                modifier = Modifier.testTag("quick_action_chip_$index"),
                leadingIcon = {
                    Icon(
                        imageVector = action.icon,
                        contentDescription = action.label,
                        modifier = Modifier.size(14.dp),
                        tint = CyanAccent
                    )
                },
                shape = RoundedCornerShape(12.dp),
                colors = AssistChipDefaults.assistChipColors(
                    containerColor = GlassSurface.copy(alpha = 0.85f),
                    labelColor = TextPrimary
                ),
                border = BorderStroke(
                    width = 1.dp,
                    color = GlassBorder.copy(alpha = 0.5f)
                )
            )
        }
    }
}
