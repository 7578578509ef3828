/*
 * Builds the settings page as one scrolling column and wires each control either to
 * SynapseViewModel or straight to its preferences object. Stored state arrives as StateFlows read
 * with collectAsState, so the page redraws whenever the view model or preferences emit. Input for
 * new keys and memories stays in local state until a button hands the trimmed values to the view
 * model. Results of saving or testing a key come back through a callback into keyResult.
 */
package com.miviren.synapse.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.miviren.synapse.adb.ShizukuStatus
import com.miviren.synapse.data.local.Personality
import com.miviren.synapse.data.local.VoiceMode
import com.miviren.synapse.ui.SynapseViewModel
import com.miviren.synapse.ui.theme.NeonAmber
import com.miviren.synapse.ui.theme.NeonEmerald
import com.miviren.synapse.ui.theme.NeonRed
import com.miviren.synapse.ui.theme.ObsidianVoid
import com.miviren.synapse.ui.theme.TextPrimary
import com.miviren.synapse.ui.theme.TextSecondary
import com.miviren.synapse.ui.theme.TextTertiary

/** The providers a key can be for; CUSTOM is any OpenAI-compatible endpoint. */
private enum class KeyProvider(val label: String, val defaultBaseUrl: String) {
    /**
     * The entry's name, such as ANTHROPIC, is the provider string the view model receives. The
     * label is shown on the chip and used as the nickname fallback. defaultBaseUrl is copied into
     * the Base URL field when that chip is picked.
     */
    OPENAI("OpenAI", "https://api.openai.com/v1/"),
    ANTHROPIC("Anthropic", "https://api.anthropic.com/v1/"),
    GEMINI("Gemini", ""),
    CUSTOM("OpenAI-compatible", "")
}

/**
 * API keys, assistant preferences, device access (Shizuku, accessibility) and memories, in one
 * scrolling column.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(viewModel: SynapseViewModel) {
    val prefs = viewModel.preferences
    val context = LocalContext.current
    val primary = MaterialTheme.colorScheme.primary
    // Each collectAsState subscribes for as long as the screen is composed, so a value saved
    // through the view model or prefs redraws the matching control with no further wiring.
    val apiKeys by viewModel.apiKeys.collectAsState()
    val activeKey by viewModel.activeKey.collectAsState()
    val personality by prefs.personality.collectAsState()
    val voiceMode by prefs.voiceMode.collectAsState()
    val accentIndex by prefs.accentColorIndex.collectAsState()
    val trustLowRisk by prefs.trustLowRiskActions.collectAsState()
    val shizuku by viewModel.shizukuConnectionInfo.collectAsState()
    val memories by viewModel.memories.collectAsState()

    // The new-key form survives rotation and process recreation through rememberSaveable; nothing
    // reaches the view model until Test or Save is pressed.
    var provider by rememberSaveable { mutableStateOf(KeyProvider.OPENAI) }
    var nickname by rememberSaveable { mutableStateOf("") }
    var apiKey by rememberSaveable { mutableStateOf("") }
    // Seeded only on first composition; afterwards it follows provider only through the chip
    // click, so switching provider discards any custom URL typed in.
    var baseUrl by rememberSaveable { mutableStateOf(provider.defaultBaseUrl) }
    var model by rememberSaveable { mutableStateOf("") }
    var setActive by rememberSaveable { mutableStateOf(false) }
    // Uses plain remember, unlike the form fields, so the last test or save message disappears
    // when the activity is recreated.
    var keyResult by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // This and the prompt below are seeded once from the current preference and then written back
    // on every edit, so a change made elsewhere is not picked up while this state lives.
    var assistantName by rememberSaveable { mutableStateOf(prefs.assistantName.value) }
    var customPrompt by rememberSaveable { mutableStateOf(prefs.customPrompt.value) }
    var shizukuMessage by remember { mutableStateOf<String?>(null) }
    var accessibilityOn by remember { mutableStateOf(viewModel.isAccessibilityServiceEnabled()) }
    var memoryTitle by rememberSaveable { mutableStateOf("") }
    var memoryContent by rememberSaveable { mutableStateOf("") }
    // Shared by the Test and Save callbacks, so both report into the same line under the buttons.
    val showKeyResult: (Boolean, String) -> Unit = { ok, message -> keyResult = ok to message }

    // The service is switched on in system settings, so its state is read again on every return.
    LifecycleResumeEffect(Unit) {
        accessibilityOn = viewModel.isAccessibilityServiceEnabled()
        // LifecycleResumeEffect requires this block; there is nothing to undo on pause.
        onPauseOrDispose { }
    }

    // Background comes before verticalScroll so it fills the viewport. Padding comes after it, so
    // the 16dp inset scrolls with the content rather than framing it.
    Column(
        Modifier.fillMaxSize().background(ObsidianVoid).verticalScroll(rememberScrollState()).padding(16.dp).testTag("screen_settings"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SectionTitle("API keys")
        GlassCard {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KeyProvider.entries.forEach {
                    // Picking a chip also overwrites Base URL with that provider's default. For
                    // example, choosing OPENAI puts its /v1/ address back even if another was
                    // typed.
                    FilterChip(selected = provider == it, onClick = { provider = it; baseUrl = it.defaultBaseUrl }, label = { Text(it.label) })
                }
            }
            GlassField(nickname, { nickname = it }, "Nickname", "key_nickname")
            GlassField(apiKey, { apiKey = it }, "API key", "key_value", password = true)
            GlassField(baseUrl, { baseUrl = it }, "Base URL", "key_base_url")
            GlassField(model, { model = it }, "Model (blank for default)", "key_model")
            // The whole row is clickable, so tapping the label toggles the same flag the checkbox
            // does.
            Row(Modifier.clickable { setActive = !setActive }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = setActive, onCheckedChange = { setActive = it }, modifier = Modifier.testTag("key_set_active"))
                Text("Set as active", color = TextPrimary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Test sends the trimmed key, URL and model, but not the nickname or the active
                // flag. Both buttons stay disabled until the key has non-blank text.
                OutlinedButton(
                    onClick = { viewModel.testApiKey(provider.name, apiKey.trim(), baseUrl.trim(), model.trim(), showKeyResult) },
                    enabled = apiKey.isNotBlank(),
                    modifier = Modifier.testTag("key_test")
                ) { Text("Test") }
                // A blank nickname falls back to the provider label; for example, an unnamed
                // ANTHROPIC key is saved as Anthropic.
                Button(
                    onClick = {
                        viewModel.saveApiKey(provider.name, nickname.trim().ifBlank { provider.label }, apiKey.trim(), baseUrl.trim(), model.trim(), setActive) { ok, message ->
                            showKeyResult(ok, message)
                            // The key field is cleared only on success, so a refused key stays in
                            // the field for correction.
                            if (ok) apiKey = ""
                        }
                    },
                    enabled = apiKey.isNotBlank(),
                    modifier = Modifier.testTag("key_save")
                ) { Text("Save") }
            }
            // Green on success and red otherwise; the text is whatever message the view model
            // passed to the callback.
            keyResult?.let { (ok, message) -> Text(message, color = if (ok) NeonEmerald else NeonRed, fontSize = 13.sp) }
        }
        // Highlight and badge come from comparing ids with activeKey. When no key is active
        // nothing matches, and every card offers Use.
        apiKeys.forEach { key ->
            val isActive = key.id == activeKey?.id
            GlassCard(highlighted = isActive) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(key.nickname, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                        // A blank modelName reads as default model, so a key stored without a
                        // model shows its provider followed by · default model.
                        Text("${key.provider} · ${key.modelName.ifBlank { "default model" }}", color = TextSecondary, fontSize = 12.sp)
                        Text(key.lastStatus, color = TextTertiary, fontSize = 12.sp)
                    }
                    if (isActive) {
                        Text("ACTIVE", color = primary, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("key_active_badge"))
                    } else {
                        TextButton(onClick = { viewModel.setActiveKey(key.id) }) { Text("Use") }
                    }
                    // Delete is offered on the active key too, not only on the others.
                    IconButton(onClick = { viewModel.deleteKey(key.id) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete key", tint = NeonRed.copy(alpha = 0.8f))
                    }
                }
            }
        }

        SectionTitle("Assistant")
        GlassCard {
            // Each edit updates the local field and writes the whole text to prefs at once; there
            // is no separate save step.
            GlassField(assistantName, { assistantName = it; prefs.setAssistantName(it) }, "Assistant name", "pref_name")
            Caption("Personality")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Personality.entries.forEach {
                    // Selection is read from the personality flow, so a chip lights up only after
                    // prefs emits the new value.
                    FilterChip(selected = personality == it, onClick = { prefs.setPersonality(it) }, label = { Text(it.displayName) })
                }
            }
            // Written through on each edit like the name; singleLine = false lets the prompt span
            // several lines.
            GlassField(customPrompt, { customPrompt = it; prefs.setCustomPrompt(it) }, "Custom prompt (replaces personality)", "pref_prompt", singleLine = false)
            Caption("Voice replies")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                VoiceMode.entries.forEach {
                    FilterChip(selected = voiceMode == it, onClick = { prefs.setVoiceMode(it) }, label = { Text(it.displayName) })
                }
            }
            Caption("Accent colour")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // What is stored is the position in prefs.accentColors, not the colour. The
                // matching swatch gets a 3dp outline and the rest a transparent one of the same
                // width, so every circle stays the same size.
                prefs.accentColors.forEachIndexed { index, color ->
                    Box(
                        Modifier.size(34.dp).clip(CircleShape).background(color)
                            .border(3.dp, if (index == accentIndex) TextPrimary else Color.Transparent, CircleShape)
                            .clickable { prefs.setAccentColorIndex(index) }.testTag("accent_$index")
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Trust low-risk actions", color = TextPrimary)
                    Text("Run alarms, timers and notes without asking", color = TextSecondary, fontSize = 12.sp)
                }
                Switch(checked = trustLowRisk, onCheckedChange = prefs::setTrustLowRiskActions, modifier = Modifier.testTag("pref_trust"))
            }
        }

        SectionTitle("Device access")
        // Only AUTHORIZED highlights the card and turns the status green; every other status is
        // amber.
        GlassCard(highlighted = shizuku.status == ShizukuStatus.AUTHORIZED) {
            Text("Shizuku", color = TextPrimary, fontWeight = FontWeight.SemiBold)
            // Shows the enum name with each underscore replaced by a space.
            StatusText(shizuku.status.name.replace('_', ' '), shizuku.status == ShizukuStatus.AUTHORIZED)
            if (shizuku.details.isNotBlank()) Text(shizuku.details, color = TextSecondary, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = viewModel::refreshShizukuStatus) { Text("Refresh") }
                // The flag from the authorisation callback is dropped and only its message is
                // kept. The status line above still comes from shizukuConnectionInfo.
                Button(onClick = { viewModel.requestShizukuAuthorization { _, message -> shizukuMessage = message } }) { Text("Authorise") }
            }
            // Held with plain remember: the message stays until the next authorisation reply or
            // until the screen leaves composition.
            shizukuMessage?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
        }
        GlassCard(highlighted = accessibilityOn) {
            Text("Accessibility service", color = TextPrimary, fontWeight = FontWeight.SemiBold)
            StatusText(if (accessibilityOn) "ENABLED" else "DISABLED", accessibilityOn)
            // Opens the system accessibility list. On return, the resume effect re-reads
            // accessibilityOn, which drives both this card's highlight and its status.
            OutlinedButton(onClick = { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) { Text("Open accessibility settings") }
        }

        SectionTitle("Memories")
        // One card per stored memory, each deleted by id; the list redraws when the memories flow
        // emits.
        memories.forEach { memory ->
            GlassCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(memory.title, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                        Text(memory.content, color = TextSecondary, fontSize = 13.sp)
                    }
                    IconButton(onClick = { viewModel.deleteMemory(memory.id) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete memory", tint = NeonRed.copy(alpha = 0.8f))
                    }
                }
            }
        }
        GlassCard {
            GlassField(memoryTitle, { memoryTitle = it }, "Title", "memory_title")
            GlassField(memoryContent, { memoryContent = it }, "Content", "memory_content", singleLine = false)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both fields must be non-blank, so whitespace-only input never passes and the
                // trimmed values are never empty. The fields are cleared right after addMemory is
                // called, without waiting for any result.
                Button(
                    onClick = { viewModel.addMemory(memoryTitle.trim(), memoryContent.trim()); memoryTitle = ""; memoryContent = "" },
                    enabled = memoryTitle.isNotBlank() && memoryContent.isNotBlank()
                ) { Text("Add memory") }
                // Disabled while the collected memory list is empty.
                OutlinedButton(onClick = viewModel::clearAllMemories, enabled = memories.isNotEmpty()) { Text("Clear all", color = NeonRed) }
            }
        }
    }
}

/**
 * The 4dp top padding adds a little extra space above each label.
 */
@Composable
private fun Caption(text: String) = Text(text, color = TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))

/**
 * Green when ok is true and amber otherwise; both device-access cards use it.
 */
@Composable
private fun StatusText(text: String, ok: Boolean) =
    Text(text, color = if (ok) NeonEmerald else NeonAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
