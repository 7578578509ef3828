package com.miviren.synapse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miviren.synapse.data.model.ActionType
import com.miviren.synapse.data.model.DeviceAction
import com.miviren.synapse.ui.theme.NeonRed
import com.miviren.synapse.ui.theme.ObsidianSurface
import com.miviren.synapse.ui.theme.TextPrimary
import com.miviren.synapse.ui.theme.TextSecondary
import com.miviren.synapse.ui.theme.TextTertiary

/**
 * Asks before a staged action runs. The trust box is offered only for low-risk actions; Confirm
 * passes its state to onConfirm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionConfirmationSheet(
    action: DeviceAction,
    sheetState: SheetState,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    val lowRisk = !action.isDangerous && action.type != ActionType.AGENTIC_ADB
    val accent = if (action.isDangerous) NeonRed else MaterialTheme.colorScheme.primary
    var trust by remember(action) { mutableStateOf(false) }
    val details = listOf("Target" to action.target, "Payload" to action.payload, "Command" to action.adbCmd, "Reason" to action.adbReason)
        .filter { it.second.isNotBlank() }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = ObsidianSurface) {
        Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(action.type.name.replace('_', ' '), color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Text(action.title, color = TextPrimary, style = MaterialTheme.typography.titleLarge)
            if (action.description.isNotBlank()) Text(action.description, color = TextSecondary)
            details.forEach { (label, value) ->
                Row {
                    Text(label, color = TextTertiary, fontSize = 13.sp, modifier = Modifier.padding(end = 12.dp))
                    Text(value, color = TextPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                }
            }
            if (action.isDangerous) {
                Row(Modifier.testTag("action_warning"), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Warning, contentDescription = null, tint = NeonRed)
                    Text("High-risk action: check the details before confirming.", color = NeonRed, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
            if (lowRisk) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = trust, onCheckedChange = { trust = it }, modifier = Modifier.testTag("trust_low_risk"))
                    Text("Trust low-risk actions from now on", color = TextSecondary, fontSize = 13.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f).testTag("cancel_action")) { Text("Cancel") }
                Button(
                    onClick = { onConfirm(trust) },
                    modifier = Modifier.weight(1f).testTag("confirm_action"),
                    colors = ButtonDefaults.buttonColors(containerColor = accent)
                ) { Text("Confirm") }
            }
        }
    }
}
