package com.miviren.synapse.data.model

/**
 * The four visual states of the voice orb.
 */
enum class VoiceOrbState { IDLE, LISTENING, PROCESSING, SPEAKING }
