/*
 * Drives SynapseViewModel under Robolectric through its public methods and checks replies, stored
 * messages, staged actions and the intents they start. Each test gets a fresh view model from its
 * own ViewModelStore. The helpers send a message, then poll the main looper until the reply
 * appears in currentMessages. Remote tests point saved keys at the server returned by
 * models.start(), whose recorded bodies expose the prompt that was sent.
 */
package com.miviren.synapse

import android.app.Application
import android.app.SearchManager
import android.os.Bundle
import android.os.Looper
import android.provider.AlarmClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.miviren.synapse.data.local.AppDatabase
import com.miviren.synapse.data.local.ChatMessageEntity
import com.miviren.synapse.data.local.MemoryItemEntity
import com.miviren.synapse.data.local.SecureKeyManager
import com.miviren.synapse.data.model.ActionType
import com.miviren.synapse.data.model.VoiceOrbState
import com.miviren.synapse.stubs.ModelApiStub
import com.miviren.synapse.ui.SynapseViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()
    /**
     * The tests treat sk-live as the key this server accepts; sk-wrong and sk-revoked both draw
     * HTTP 401.
     */
    private val models = ModelApiStub("sk-live")
    private lateinit var vm: SynapseViewModel

    @Before
    fun setUp() {
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[SynapseViewModel::class.java]
        // Waits until currentMessages holds at least one entry, so no test sends before the view
        // model's first load arrives.
        waitFor { vm.currentMessages.value.isNotEmpty() }
    }

    @After
    fun tearDown() {
        // Clearing the store runs the view model's onCleared before resetAppStatics closes the
        // database and drops the factory's cached Application for the next test.
        store.clear()
        models.shutdown()
        resetAppStatics()
    }

    @Test
    fun localEngineRepliesAndBothMessagesAreStored_greetingOnlyForTheWordHi() {
        val reply = ask("hi synapse")
        // With no key saved the reply is on-device: a greeting for hi synapse, and the generic
        // prefix for the planet question, even though which contains the letters hi.
        assertTrue(reply.text.startsWith("Greetings"))
        assertTrue(vm.currentMessages.value.any { it.sender == "user" && it.text == "hi synapse" })
        assertTrue(ask("which planet is largest").text.startsWith("I have processed your query"))
    }

    @Test
    fun remoteProvidersAnswerThroughTheStandIn_andARevokedKeyFallsBack() {
        val stub = models.start()
        // A Base URL that already ends with the endpoint's path is used as it is.
        assertTrue(saveKey("OPENAI", "sk-live", stub.baseUrl + "chat/completions").first)
        assertTrue(saveKey("ANTHROPIC", "sk-live", stub.baseUrl + "messages").first)
        // Every saveKey call marks its key active, so after this loop the GEMINI key is the active
        // one. That is why the fallback alert below names GEMINI.
        for (provider in listOf("OPENAI", "ANTHROPIC", "GEMINI")) {
            assertTrue(saveKey(provider, "sk-live", stub.baseUrl).first)
            // The assertion expects the reply to equal the text sent, which exercises each
            // provider's request and response format end to end.
            assertEquals("relay via $provider", ask("relay via $provider").text)
        }
        // A model reply carrying an action block is shown without the block and stages the action.
        val reply = ask("On it.\n```action\n{\"type\":\"WEB_SEARCH\",\"target\":\"robolectric\",\"payload\":\"\"}\n```")
        assertEquals("On it.", reply.text)
        waitFor { vm.pendingAction.value != null }
        // Passing false confirms only this action, without trusting low-risk ones; the search
        // intent carries the target as SearchManager.QUERY.
        vm.confirmPendingAction(false)
        assertEquals("robolectric", shadowOf(app).nextStartedActivity.getStringExtra(SearchManager.QUERY))

        // A wrong key is refused when saved; one the provider stops accepting falls back on-device.
        val refused = saveKey("OPENAI", "sk-wrong", stub.baseUrl)
        // Save checks the key with the provider first and reports the HTTP error text through the
        // callback.
        assertFalse(refused.first)
        assertTrue(refused.second.contains("OpenAI HTTP 401: Incorrect API key provided"))
        val active = runBlocking { AppDatabase.getDatabase(app).apiKeyDao().getActiveKey()!! }
        // Replaces the active key's encrypted value directly, skipping the check Save does, so the
        // next request fails with 401.
        SecureKeyManager(app).run { saveApiKey(active.id, encrypt("sk-revoked")!!) }
        val fallback = ask("hello once more").text
        // The fallback is the local reply with a system alert appended, and the key's lastStatus
        // records the failure.
        assertTrue(fallback.startsWith("Greetings"))
        assertTrue(fallback.contains("[System Alert: Remote GEMINI API failed: Gemini HTTP 401"))
        assertTrue(runBlocking { AppDatabase.getDatabase(app).apiKeyDao().getActiveKey()!! }.lastStatus.startsWith("Failed: Gemini HTTP 401"))
    }

    @Test
    fun storedMemoriesReachTheFirstRemotePromptAfterAStart() {
        val stub = models.start()
        assertTrue(saveKey("OPENAI", "sk-live", stub.baseUrl).first)
        runBlocking { AppDatabase.getDatabase(app).memoryDao().insertMemory(MemoryItemEntity(title = "Home city", content = "Lisbon")) }
        // Rebuilding the view model after the DAO insert checks that memories stored before a
        // start reach the first prompt.
        store.clear()
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[SynapseViewModel::class.java]
        waitFor { vm.currentMessages.value.isNotEmpty() }

        // Index of the next request body, so the check reads only the request this ask makes.
        val sent = stub.bodies.size
        ask("what do you know")
        val prompt = stub.bodies[sent]
        // The prompt doubles as the assertion message, so a failure prints what was actually sent.
        assertTrue(prompt, prompt.contains("Stored User Memory Context") && prompt.contains("- Home city: Lisbon"))
    }

    @Test
    fun alarmIsStagedUntilConfirmed_cancelMarksTheMessage() {
        val alarm = ask("Set alarm for 7:00 AM")
        assertEquals("pending", alarm.executionStatus)
        waitFor { vm.pendingAction.value?.type == ActionType.ALARM }
        // Nothing starts before confirmation; the reply is stored as pending.
        assertNull(shadowOf(app).nextStartedActivity)

        vm.confirmPendingAction(false)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, intent.action)
        // -1 as the default tells a missing extra apart from a real 0; 7:00 AM must give hour 7
        // and minutes 0.
        assertEquals(7, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(0, intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        waitFor { status(alarm.id) == "executed" }
        assertNull(vm.pendingAction.value)

        val timer = ask("Set a timer for 5 minutes")
        waitFor { vm.pendingAction.value?.type == ActionType.TIMER }
        vm.cancelPendingAction()
        // Cancelling marks the message cancelled, clears the staged action and starts no activity.
        waitFor { status(timer.id) == "cancelled" }
        assertNull(vm.pendingAction.value)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun commandWordsStayOutOfTheStagedTarget_andATimerTakesHours() {
        for ((query, target) in listOf("take a note buy milk" to "buy milk", "search for kotlin flows" to "kotlin flows",
                "start app Maps" to "Maps", "Set a timer for 2 hours" to "2 hour")) {
            ask(query)
            waitFor { vm.pendingAction.value != null }
            assertEquals(target, vm.pendingAction.value!!.target)
            vm.cancelPendingAction()
            // Waiting for the staged action to clear keeps the next round from matching the
            // previous one.
            waitFor { vm.pendingAction.value == null }
        }
    }

    @Test
    fun trustingLowRiskRunsTheNextLowRiskActionAtOnce_butACallStillWaits() {
        ask("Set alarm for 7:00 AM")
        waitFor { vm.pendingAction.value != null }
        vm.confirmPendingAction(trustLowRisk = true)
        // Drains the alarm intent just started, so later nextStartedActivity calls see only new
        // launches.
        shadowOf(app).nextStartedActivity

        val wake = ask("Wake me up at 6:30pm")
        // Once low-risk actions are trusted, the alarm runs without confirmation; 6:30pm must
        // become hour 18, minutes 30.
        waitFor { status(wake.id) == "executed" }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(18, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(30, intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        assertNull(vm.pendingAction.value)

        ask("Call Mom")
        waitFor { vm.pendingAction.value?.type == ActionType.CALL }
        // A call is still staged, and nothing starts.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun voiceOrbListensAndTheRecognisedRequestIsSentAndSpoken() {
        vm.toggleVoiceOrb()
        assertEquals(VoiceOrbState.LISTENING, vm.orbState.value)
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            shadowOf(recognizer).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        // Delivers a recognition result directly. The reply is then awaited with ask(null, ...),
        // since the view model sends the recognised text itself.
        shadowOf(recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hi synapse"))
        })
        val reply = ask(null, "hi synapse")

        // VOICE_ONLY (the default) speaks the reply to a spoken request once the engine is up.
        waitFor { vm.orbState.value == VoiceOrbState.SPEAKING }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Calls the captured init listener with SUCCESS by hand, then idles the main looper so the
        // reply can be spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(reply.text, tts.lastSpokenText)
        assertEquals(VoiceOrbState.IDLE, vm.orbState.value)
        // ...but not the reply to a typed one.
        ask("hello there")
        // Still one spoken text, because the reply to a typed request is not read aloud.
        assertEquals(1, tts.spokenTextList.size)
    }

    /** Sends [text] (unless it was sent already, by voice) and returns the stored reply to it. */
    private fun ask(text: String?, expected: String = text!!): ChatMessageEntity {
        text?.let { vm.sendMessage(it) }
        var reply: ChatMessageEntity? = null
        waitFor {
            val messages = vm.currentMessages.value
            // indexOfLast picks the newest matching request, so sending the same text twice waits
            // for the reply to the second one. The reply is the first synapse message after it.
            val asked = messages.indexOfLast { it.sender == "user" && it.text == expected }
            reply = if (asked < 0) null else messages.drop(asked + 1).firstOrNull { it.sender == "synapse" }
            reply != null
        }
        return reply!!
    }

    /**
     * Looks the message up by id in the current list; first throws if it is gone.
     */
    private fun status(id: Long) = vm.currentMessages.value.first { it.id == id }.executionStatus

    private fun saveKey(provider: String, key: String, baseUrl: String): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        // Always saves as active with a blank model, so each call makes the new key the active
        // one.
        vm.saveApiKey(provider, "$provider stand-in", key, baseUrl, "", true) { ok, message -> result = ok to message }
        waitFor { result != null }
        return result!!
    }

    private fun waitFor(check: () -> Boolean) {
        // Runs up to 1500 rounds of idle, check and 10ms sleep, so a wait gives up after roughly
        // 15 seconds plus idling time. Idling the main looper each round lets posted work and flow
        // updates run.
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("condition not met in time")
    }
}
