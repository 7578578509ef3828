/*
 * Shows a one-off welcome dialog built from a fixed list of bullet lines. The only way out is the
 * confirm button, which hands control back to the caller through onComplete, so the caller decides
 * when the dialog stops being composed.
 */
package com.miviren.synapse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.miviren.synapse.ui.theme.ObsidianSurface
import com.miviren.synapse.ui.theme.TextPrimary
import com.miviren.synapse.ui.theme.TextSecondary

/**
 * Shown in list order, one bullet each; editing this list is all it takes to change the dialog
 * body.
 */
private val introLines = listOf(
    "Chat works on-device straight away, no account needed.",
    "Add a remote model's API key in Settings for open-ended answers.",
    "Calls, messages, alarms and other device actions wait for your confirmation.",
    "Agentic mode lets the assistant operate the phone step by step; the red power button stops it."
)

/** First-launch introduction; it can only be left through the button, which calls onComplete. */
@Composable
fun OnboardingDialog(onComplete: () -> Unit) {
    // The empty onDismissRequest handler is what makes back presses and taps outside do nothing.
    AlertDialog(
        onDismissRequest = {},
        containerColor = ObsidianSurface,
        icon = { Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
        title = { Text("Welcome to SYNAPSE", color = TextPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                introLines.forEach { Text("• $it", color = TextSecondary) }
            }
        },
        confirmButton = {
            Button(onClick = onComplete, modifier = Modifier.testTag("onboarding_done")) { Text("Get started") }
        }
    )
}
