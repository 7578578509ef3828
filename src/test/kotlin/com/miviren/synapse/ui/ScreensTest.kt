/*
 * Drives the Compose UI of MainActivity through test tags, text and content descriptions. It
 * covers onboarding, the console's on-device replies and staged actions, conversation history,
 * routines, saving a settings key, and Shizuku status after the activity is recreated. Rule order
 * matters: app statics are reset before the compose rule launches the activity and again after the
 * activity closes. The helpers poll the semantics tree for up to 15 seconds, because replies and
 * database writes land asynchronously. Most tests first leave the onboarding dialog and wait for
 * the console's status text before acting.
 */
package com.miviren.synapse.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miviren.synapse.MainActivity
import com.miviren.synapse.SynapseScreen
import com.miviren.synapse.adb.ShizukuStatus
import com.miviren.synapse.data.local.PreferencesManager
import com.miviren.synapse.resetAppStatics
import com.miviren.synapse.stubs.ModelApiStub
import com.miviren.synapse.stubs.ShizukuServerStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScreensTest {

    /** Static app state is dropped before each launch and after it. */
    @get:Rule(order = 0)
    val freshApp = object : ExternalResource() {
        override fun before() = resetAppStatics()
        override fun after() = resetAppStatics()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Counts matching nodes without asserting, so the wait helpers can poll for presence or
     * absence.
     */
    private fun count(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().size

    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(15_000) { count(matcher) > 0 }

    private fun waitGone(matcher: SemanticsMatcher) = rule.waitUntil(15_000) { count(matcher) == 0 }

    /** Leaves the first-launch dialog and waits until the console's conversation is loaded. */
    private fun startConsole() {
        // The first-launch dialog covers the app until its done button is pressed.
        rule.onNodeWithTag("onboarding_done").performClick()
        waitFor(hasText("All systems operational", substring = true))
    }

    /**
     * Each tab is tagged with its screen's route.
     */
    private fun open(screen: SynapseScreen) = rule.onNodeWithTag("nav_tab_${screen.route}").performClick()

    private fun send(text: String) {
        rule.onNodeWithTag("console_input").performTextInput(text)
        rule.onNodeWithTag("console_send").performClick()
    }

    @Test
    fun onboardingIsStoredAndEveryTabOpens() {
        rule.onNodeWithTag("onboarding_done").performClick()
        // The dialog is gone, and the completed flag is stored where a new PreferencesManager can
        // read it.
        rule.onNodeWithTag("onboarding_done").assertDoesNotExist()
        assertTrue(PreferencesManager(rule.activity).isOnboardingCompleted.value)
        // Every entry has a tab, and opening it shows a screen tagged with the same route.
        for (screen in SynapseScreen.entries.reversed()) {
            open(screen)
            rule.onNodeWithTag("screen_${screen.route}").assertExists()
        }
    }

    @Test
    fun consoleRepliesOnDeviceAndStagedActionsAreConfirmedOrCancelled() {
        startConsole()
        send("how are you")
        // The on-device reply to this prompt contains Diagnostics running.
        waitFor(hasText("Diagnostics running", substring = true))

        // A dangerous action warns and offers no trust box; cancelling marks its message.
        rule.onNodeWithTag("quick_action_chip_2").performClick()
        waitFor(hasTestTag("action_warning"))
        rule.onNodeWithTag("trust_low_risk").assertDoesNotExist()
        rule.onNodeWithTag("cancel_action").performClick()
        waitGone(hasTestTag("cancel_action"))
        // Cancelling marks the staged action's message as cancelled.
        waitFor(hasText("cancelled"))

        // The chip sends its prompt, not its label; a low-risk action offers the trust box.
        rule.onNodeWithTag("quick_action_chip_0").performClick()
        waitFor(hasText("Set alarm for 7:00 AM"))
        waitFor(hasTestTag("trust_low_risk"))
        rule.onNodeWithTag("action_warning").assertDoesNotExist()
        rule.onNodeWithTag("confirm_action").performClick()
        waitGone(hasTestTag("confirm_action"))
        // Confirming executes the action and marks its message as executed.
        waitFor(hasText("executed"))
    }

    @Test
    fun historyOpensPinsAndDeletesConversations() {
        startConsole()
        send("how are you")
        waitFor(hasText("how are you"))

        open(SynapseScreen.HISTORY)
        // A new conversation switches to the console, where the earlier message is no longer
        // shown.
        rule.onNodeWithTag("new_conversation").performClick()
        rule.onNodeWithTag("screen_console").assertExists()
        waitGone(hasText("how are you"))

        open(SynapseScreen.HISTORY)
        waitFor(hasText("New Conversation"))
        // The original conversation is titled Main Console, and opening it brings its message
        // back.
        rule.onNodeWithText("Main Console").performClick()
        waitFor(hasText("how are you"))

        open(SynapseScreen.HISTORY)
        // Pins the second listed conversation; its icon then reads Unpin.
        rule.onAllNodesWithContentDescription("Pin")[1].performClick()
        waitFor(hasContentDescription("Unpin"))
        // Two conversations exist; deleting the first leaves one Delete icon.
        rule.onAllNodesWithContentDescription("Delete").assertCountEquals(2)[0].performClick()
        rule.waitUntil(15_000) { count(hasContentDescription("Delete")) == 1 }

        // Opening one hands back to the console in place of the history, so back does not return there.
        rule.onNodeWithText("New Conversation").performClick()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("screen_history").assertDoesNotExist()
    }

    @Test
    fun agenticManagerStillHearsShizukuAfterTheActivityIsRecreated() {
        val shizuku = ShizukuServerStub()
        try {
            startConsole()
            // The stub is installed only after recreation, so the status change must reach the
            // view model obtained from the recreated activity.
            rule.activityRule.scenario.recreate()
            shizuku.install(rule.activity)
            val vm = ViewModelProvider(rule.activity)[SynapseViewModel::class.java]
            assertEquals(ShizukuStatus.PERMISSION_NEEDED, vm.shizukuConnectionInfo.value.status)
        } finally {
            shizuku.stop()
        }
    }

    @Test
    fun routineFromFormIsListedAndItsSwitchToggles() {
        startConsole()
        open(SynapseScreen.AUTOMATIONS)
        rule.onNodeWithTag("routine_name").performTextInput("Morning brief")
        // Steps are entered one per line.
        rule.onNodeWithTag("routine_steps").performTextInput("how are you\nWhat's the weather today?")
        rule.onNodeWithTag("routine_save").performScrollTo().performClick()
        // Scrolls the list back to its top, where the saved routine appears.
        rule.onNodeWithTag("screen_automations").performScrollToIndex(0)
        waitFor(hasText("Morning brief"))
        // A new routine's switch starts on and turns off after a click.
        rule.onNodeWithTag("routine_switch_0").assertIsOn().performClick()
        waitFor(hasTestTag("routine_switch_0") and isOff())

        // Running it sends its steps to the console, one after the other; deleting removes it.
        rule.onNodeWithContentDescription("Run").performClick()
        open(SynapseScreen.CONSOLE)
        // Each step's reply appears in the console in turn: first the diagnostics reply, then the
        // weather one.
        waitFor(hasText("Diagnostics running", substring = true))
        waitFor(hasText("Checking current meteorological conditions", substring = true))
        open(SynapseScreen.AUTOMATIONS)
        rule.onNodeWithContentDescription("Delete routine").performClick()
        waitGone(hasText("Morning brief"))
    }

    @Test
    fun keySavedAgainstTheModelStandInBecomesActive() {
        val model = ModelApiStub("sk-test").start()
        try {
            startConsole()
            open(SynapseScreen.SETTINGS)
            rule.onNodeWithTag("key_value").performTextInput("sk-test")
            // Replaces the prefilled base URL with the server stub's address.
            rule.onNodeWithTag("key_base_url").performTextReplacement(model.baseUrl)
            rule.onNodeWithTag("key_set_active").performScrollTo().performClick()
            rule.onNodeWithTag("key_save").performScrollTo().performClick()
            // The active badge appears once the key has been saved and set active.
            waitFor(hasTestTag("key_active_badge"))
        } finally {
            model.shutdown()
        }
    }
}
