/*
 * Holds the app's settings: enums for the assistant's tone and speech mode, and a manager that
 * reads each setting from synapse_prefs once at construction into a MutableStateFlow and exposes
 * it read-only. Each setter first writes storage with apply and then updates its flow. A missing
 * or unrecognised stored enum name falls back to a default, so renaming a constant resets that
 * setting. Flows are seeded only at construction, so two instances do not see each other's later
 * changes.
 */
package com.miviren.synapse.data.local

import android.content.Context
import androidx.compose.ui.graphics.Color
import com.miviren.synapse.ui.theme.CyanAccent
import com.miviren.synapse.ui.theme.ElectricBlue
import com.miviren.synapse.ui.theme.ElectricViolet
import com.miviren.synapse.ui.theme.NeonAmber
import com.miviren.synapse.ui.theme.NeonEmerald
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The assistant's tone; its systemPrompt is sent to remote models unless a custom prompt is set.
 */
enum class Personality(val displayName: String, val systemPrompt: String) {
    /**
     * Also the fallback when no personality, or an unknown name, is stored.
     */
    PROFESSIONAL("Professional", "You are a precise, professional assistant. Answer clearly and courteously."),
    FRIENDLY("Friendly", "You are a warm, friendly assistant. Keep a relaxed, encouraging tone."),
    CONCISE("Concise", "You are a terse assistant. Answer in as few words as possible."),
    WITTY("Witty", "You are a witty assistant. Be helpful first, with a light touch of humour.")
}

/**
 * When replies are spoken: always, only after a voice request, or never.
 */
enum class VoiceMode(val displayName: String) {
    ALWAYS("Always speak"),
    /**
     * The default when no voice mode, or an unknown name, is stored.
     */
    VOICE_ONLY("After voice input"),
    SILENT("Silent")
}

/**
 * App settings kept in SharedPreferences and published as StateFlows; each setter writes through
 * to storage, so a new instance reads the same values.
 */
class PreferencesManager(context: Context) {

    /**
     * Using the application context avoids holding on to an Activity. MODE_PRIVATE limits the file
     * to this app.
     */
    private val prefs = context.applicationContext.getSharedPreferences("synapse_prefs", Context.MODE_PRIVATE)

    /** The accents Color.kt offers, in the order the settings screen lists them. */
    val accentColors: List<Color> = listOf(CyanAccent, ElectricBlue, ElectricViolet, NeonEmerald, NeonAmber)

    /**
     * Stored as a raw index with no range check; getAccentColor absorbs out-of-range values.
     */
    private val _accentColorIndex = MutableStateFlow(prefs.getInt(KEY_ACCENT, 0))
    val accentColorIndex: StateFlow<Int> = _accentColorIndex.asStateFlow()

    private val _isOnboardingCompleted = MutableStateFlow(prefs.getBoolean(KEY_ONBOARDING, false))
    val isOnboardingCompleted: StateFlow<Boolean> = _isOnboardingCompleted.asStateFlow()

    /**
     * A stored empty name is kept as empty. Only a missing key gives SYNAPSE.
     */
    private val _assistantName = MutableStateFlow(prefs.getString(KEY_NAME, null) ?: "SYNAPSE")
    val assistantName: StateFlow<String> = _assistantName.asStateFlow()

    /**
     * Matched against the enum constant name that setPersonality stores, not against displayName.
     */
    private val _personality = MutableStateFlow(
        Personality.entries.firstOrNull { it.name == prefs.getString(KEY_PERSONALITY, null) } ?: Personality.PROFESSIONAL
    )
    val personality: StateFlow<Personality> = _personality.asStateFlow()

    /**
     * Empty when unset. The empty value is what lets the personality prompt apply.
     */
    private val _customPrompt = MutableStateFlow(prefs.getString(KEY_CUSTOM_PROMPT, null) ?: "")
    val customPrompt: StateFlow<String> = _customPrompt.asStateFlow()

    private val _isAgenticModeEnabled = MutableStateFlow(prefs.getBoolean(KEY_AGENTIC, false))
    val isAgenticModeEnabled: StateFlow<Boolean> = _isAgenticModeEnabled.asStateFlow()

    private val _trustLowRiskActions = MutableStateFlow(prefs.getBoolean(KEY_TRUST, false))
    val trustLowRiskActions: StateFlow<Boolean> = _trustLowRiskActions.asStateFlow()

    private val _voiceMode = MutableStateFlow(
        VoiceMode.entries.firstOrNull { it.name == prefs.getString(KEY_VOICE, null) } ?: VoiceMode.VOICE_ONLY
    )
    val voiceMode: StateFlow<VoiceMode> = _voiceMode.asStateFlow()

    /** An index outside the list falls back to the first accent. */
    fun getAccentColor(index: Int): Color = accentColors.getOrElse(index) { accentColors[0] }

    /**
     * apply updates the in-memory preferences at once and writes to disk later. The flow changes
     * right after. Any index is accepted.
     */
    fun setAccentColorIndex(index: Int) {
        prefs.edit().putInt(KEY_ACCENT, index).apply()
        _accentColorIndex.value = index
    }

    fun setOnboardingCompleted(completed: Boolean) {
        prefs.edit().putBoolean(KEY_ONBOARDING, completed).apply()
        _isOnboardingCompleted.value = completed
    }

    fun setAssistantName(name: String) {
        prefs.edit().putString(KEY_NAME, name).apply()
        _assistantName.value = name
    }

    /**
     * Saves the constant's name rather than its ordinal, so reordering the enum keeps saved
     * choices.
     */
    fun setPersonality(personality: Personality) {
        prefs.edit().putString(KEY_PERSONALITY, personality.name).apply()
        _personality.value = personality
    }

    fun setCustomPrompt(prompt: String) {
        prefs.edit().putString(KEY_CUSTOM_PROMPT, prompt).apply()
        _customPrompt.value = prompt
    }

    fun setAgenticModeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AGENTIC, enabled).apply()
        _isAgenticModeEnabled.value = enabled
    }

    fun setTrustLowRiskActions(trust: Boolean) {
        prefs.edit().putBoolean(KEY_TRUST, trust).apply()
        _trustLowRiskActions.value = trust
    }

    fun setVoiceMode(mode: VoiceMode) {
        prefs.edit().putString(KEY_VOICE, mode.name).apply()
        _voiceMode.value = mode
    }

    /**
     * These key strings are what is persisted. Changing one orphans the saved value, and that
     * setting returns to its default.
     */
    private companion object {
        const val KEY_ACCENT = "accent_color_index"
        const val KEY_ONBOARDING = "onboarding_completed"
        const val KEY_NAME = "assistant_name"
        const val KEY_PERSONALITY = "personality"
        const val KEY_CUSTOM_PROMPT = "custom_prompt"
        const val KEY_AGENTIC = "agentic_mode_enabled"
        const val KEY_TRUST = "trust_low_risk_actions"
        const val KEY_VOICE = "voice_mode"
    }
}
