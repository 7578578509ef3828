package com.miviren.synapse.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.miviren.synapse.data.local.ChatMessageEntity
import com.miviren.synapse.data.model.VoiceOrbState
import com.miviren.synapse.ui.SynapseViewModel
import com.miviren.synapse.ui.components.QuickActionChips
import com.miviren.synapse.ui.theme.GlassBorder
import com.miviren.synapse.ui.theme.GlassSurface
import com.miviren.synapse.ui.theme.NeonAmber
import com.miviren.synapse.ui.theme.NeonEmerald
import com.miviren.synapse.ui.theme.NeonRed
import com.miviren.synapse.ui.theme.ObsidianSurface
import com.miviren.synapse.ui.theme.ObsidianVoid
import com.miviren.synapse.ui.theme.TextPrimary
import com.miviren.synapse.ui.theme.TextSecondary
import com.miviren.synapse.ui.theme.TextTertiary

/**
 * The console: the current conversation, quick prompts, the voice orb and the input row, with the
 * running background task and the emergency stop above the messages.
 */
@Composable
fun HomeScreen(viewModel: SynapseViewModel, onNavigateToSettings: () -> Unit) {
    val messages by viewModel.currentMessages.collectAsState()
    val orbState by viewModel.orbState.collectAsState()
    val activeKey by viewModel.activeKey.collectAsState()
    val assistantName by viewModel.preferences.assistantName.collectAsState()
    val taskActive by viewModel.isBackgroundTaskActive.collectAsState()
    val taskDescription by viewModel.backgroundTaskDescription.collectAsState()
    val taskStep by viewModel.backgroundTaskStep.collectAsState()
    var input by rememberSaveable { mutableStateOf("") }
    val primary = MaterialTheme.colorScheme.primary
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // Listening starts only once the microphone is granted; a refusal leaves the orb idle.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.toggleVoiceOrb()
    }

    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    Column(Modifier.fillMaxSize().background(ObsidianVoid).testTag("screen_console")) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(assistantName, color = primary, fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
                Text(activeKey?.let { "${it.nickname} · ${it.modelName.ifBlank { it.provider }}" } ?: "On-device engine",
                    color = TextTertiary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (activeKey == null) {
                TextButton(onClick = onNavigateToSettings, modifier = Modifier.testTag("console_add_key")) { Text("Add API key") }
            }
            IconButton(onClick = { viewModel.emergencyKillSwitch() }, modifier = Modifier.testTag("kill_switch")) {
                Icon(Icons.Default.PowerSettingsNew, contentDescription = "Emergency stop", tint = NeonRed)
            }
        }
        if (taskActive) {
            GlassCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), highlighted = true) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text("Background task · step $taskStep", color = primary, fontSize = 12.sp)
                        Text(taskDescription ?: "", color = TextPrimary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    TextButton(onClick = viewModel::stopBackgroundTask) { Text("Stop", color = NeonRed) }
                }
            }
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(messages, key = { it.id }) { MessageBubble(it, assistantName) }
        }
        QuickActionChips(onActionClick = viewModel::sendMessage)
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            VoiceOrb(orbState) {
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                if (orbState != VoiceOrbState.IDLE || granted) viewModel.toggleVoiceOrb()
                else micPermission.launch(Manifest.permission.RECORD_AUDIO)
            }
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f).padding(start = 10.dp).testTag("console_input"),
                placeholder = { Text("Ask $assistantName…", color = TextTertiary) },
                maxLines = 4,
                shape = RoundedCornerShape(22.dp)
            )
            IconButton(
                onClick = { viewModel.sendMessage(input); input = "" },
                enabled = input.isNotBlank(),
                modifier = Modifier.testTag("console_send")
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = if (input.isNotBlank()) primary else TextTertiary)
            }
        }
    }
}

/** The orb's glow and icon follow the voice state; tapping it toggles listening or speaking. */
@Composable
private fun VoiceOrb(state: VoiceOrbState, onClick: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    val glow = if (state == VoiceOrbState.IDLE) 0.25f else 0.7f
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = ObsidianSurface,
        border = BorderStroke(1.5.dp, primary.copy(alpha = glow)),
        modifier = Modifier.size(52.dp).testTag("voice_orb")
    ) {
        Row(
            Modifier.background(Brush.radialGradient(listOf(primary.copy(alpha = glow), ObsidianSurface))),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val icon = when (state) {
                VoiceOrbState.IDLE -> Icons.Default.Mic
                VoiceOrbState.LISTENING -> Icons.Default.GraphicEq
                VoiceOrbState.PROCESSING -> Icons.Default.Autorenew
                VoiceOrbState.SPEAKING -> Icons.AutoMirrored.Filled.VolumeUp
            }
            Icon(icon, contentDescription = "Voice: ${state.name.lowercase()}", tint = TextPrimary)
        }
    }
}

@Composable
private fun MessageBubble(message: ChatMessageEntity, assistantName: String) {
    val primary = MaterialTheme.colorScheme.primary
    val isUser = message.sender == "user"
    val isSystem = message.sender == "system"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = when {
                isUser -> primary.copy(alpha = 0.16f)
                isSystem -> ObsidianSurface
                else -> GlassSurface
            },
            border = BorderStroke(1.dp, if (isUser) primary.copy(alpha = 0.45f) else GlassBorder),
            modifier = Modifier.widthIn(max = 320.dp)
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (!isUser) {
                    Text(if (isSystem) "SYSTEM" else assistantName.uppercase(), color = if (isSystem) TextTertiary else primary,
                        fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                }
                Text(
                    message.text,
                    color = if (isSystem) TextSecondary else TextPrimary,
                    fontSize = if (isSystem) 12.sp else 15.sp,
                    maxLines = if (isSystem) 4 else Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis
                )
                message.actionType?.let { type ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Bolt, contentDescription = null, tint = primary, modifier = Modifier.size(14.dp))
                        Text("$type · ${message.actionTarget.orEmpty()}", color = TextSecondary, fontSize = 12.sp,
                            modifier = Modifier.weight(1f, fill = false).padding(horizontal = 4.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        message.executionStatus?.let { status ->
                            val color = when (status) { "executed" -> NeonEmerald; "cancelled" -> NeonRed; else -> NeonAmber }
                            Text(status, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}

/** A frosted card; highlighted draws the accent border, onClick makes the whole card tappable. */
@Composable
internal fun GlassCard(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(16.dp)
    Card(
        modifier = modifier.fillMaxWidth().clip(shape).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = GlassSurface),
        border = BorderStroke(1.dp, if (highlighted) MaterialTheme.colorScheme.primary else GlassBorder)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
internal fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text.uppercase(), modifier = modifier, color = MaterialTheme.colorScheme.primary,
        fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
}

@Composable
internal fun GlassField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    singleLine: Boolean = true,
    password: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(12.dp)
    )
}
