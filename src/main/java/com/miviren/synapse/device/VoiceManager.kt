package com.miviren.synapse.device

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.miviren.synapse.data.local.VoiceMode
import com.miviren.synapse.data.model.VoiceOrbState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Listens through the platform SpeechRecognizer and speaks replies through TextToSpeech, publishing
 * what it is doing as orbState. The best recognised text goes to onResult. Recognizer and TTS calls
 * are made on the main thread, as the platform requires.
 */
class VoiceManager(context: Context, private val onResult: (String) -> Unit) {

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    private val _orbState = MutableStateFlow(VoiceOrbState.IDLE)
    val orbState: StateFlow<VoiceOrbState> = _orbState.asStateFlow()

    private var recognizer: SpeechRecognizer? = null
    /** The engine's init status; null while it is still starting. */
    private var ttsStatus: Int? = null
    /** Text asked for before the engine finished starting; spoken once it is ready. */
    private var pendingSpeech: String? = null
    /** Set by a recognition result and used up by the next speak, for VoiceMode.VOICE_ONLY. */
    @Volatile
    private var lastRequestByVoice = false

    private val tts: TextToSpeech = TextToSpeech(appContext) { status ->
        ttsStatus = status
        if (status != TextToSpeech.SUCCESS) Log.w(TAG, "Text-to-speech unavailable (status $status)")
        val text = pendingSpeech
        pendingSpeech = null
        if (text != null) say(text)
    }.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) { _orbState.value = VoiceOrbState.SPEAKING }
            override fun onDone(utteranceId: String?) { _orbState.value = VoiceOrbState.IDLE }
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onError(utteranceId: String?) { _orbState.value = VoiceOrbState.IDLE }
        })
    }

    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            lastRequestByVoice = text.isNotBlank()
            _orbState.value = if (text.isBlank()) VoiceOrbState.IDLE else VoiceOrbState.PROCESSING
            onResult(text)
        }

        override fun onError(error: Int) {
            Log.w(TAG, "Speech recognition error $error")
            _orbState.value = VoiceOrbState.IDLE
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    fun startListening() {
        _orbState.value = VoiceOrbState.LISTENING
        onMain {
            val active = recognizer ?: SpeechRecognizer.createSpeechRecognizer(appContext).also {
                it.setRecognitionListener(listener)
                recognizer = it
            }
            active.startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            )
        }
    }

    fun stopListening() {
        _orbState.value = VoiceOrbState.IDLE
        onMain { recognizer?.stopListening() }
    }

    /** Speaks [text] if [voiceMode] allows it for this reply; otherwise the orb returns to IDLE. */
    fun speak(text: String, voiceMode: VoiceMode) {
        val byVoice = lastRequestByVoice
        lastRequestByVoice = false
        val allowed = when (voiceMode) {
            VoiceMode.ALWAYS -> true
            VoiceMode.VOICE_ONLY -> byVoice
            VoiceMode.SILENT -> false
        }
        if (!allowed || text.isBlank()) {
            _orbState.value = VoiceOrbState.IDLE
            return
        }
        _orbState.value = VoiceOrbState.SPEAKING
        onMain { if (ttsStatus == null) pendingSpeech = text else say(text) }
    }

    fun stopSpeaking() {
        _orbState.value = VoiceOrbState.IDLE
        onMain {
            pendingSpeech = null
            tts.stop()
        }
    }

    fun setOrbState(state: VoiceOrbState) {
        _orbState.value = state
    }

    fun release() {
        _orbState.value = VoiceOrbState.IDLE
        onMain {
            recognizer?.destroy()
            recognizer = null
            tts.shutdown()
        }
    }

    private fun say(text: String) {
        if (ttsStatus != TextToSpeech.SUCCESS || tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID) != TextToSpeech.SUCCESS) {
            _orbState.value = VoiceOrbState.IDLE
        }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private companion object {
        const val TAG = "VoiceManager"
        const val UTTERANCE_ID = "synapse_reply"
    }
}
