/*
 * Hosts the app's single Compose UI: one activity-scoped SynapseViewModel feeds every screen. Its
 * state flows drive what is drawn: the accent colour for the theme, status messages shown as
 * snackbars, a confirmation sheet while an action is pending, and an onboarding dialog until it is
 * marked complete. A bottom bar, hidden while the soft keyboard is open, switches between routes
 * hosted by a NavHost that starts at the console. The activity's lifecycle callbacks pass
 * permission results to the Shizuku manager and release the agentic manager when the activity
 * really finishes.
 */
package com.miviren.synapse

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.miviren.synapse.ui.SynapseViewModel
import com.miviren.synapse.ui.components.ActionConfirmationSheet
import com.miviren.synapse.ui.screens.AutomationsScreen
import com.miviren.synapse.ui.screens.HistoryScreen
import com.miviren.synapse.ui.screens.HomeScreen
import com.miviren.synapse.ui.screens.OnboardingDialog
import com.miviren.synapse.ui.screens.SettingsScreen
import com.miviren.synapse.ui.theme.MyApplicationTheme
import com.miviren.synapse.ui.theme.GlassBorder
import com.miviren.synapse.ui.theme.GlassSurface
import com.miviren.synapse.ui.theme.ObsidianVoid
import com.miviren.synapse.ui.theme.TextTertiary

/**
 * Only entry point for the Compose tree; screens get the shared view model and navigation
 * callbacks rather than owning their own state.
 */
class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity through viewModels(), so it survives configuration changes and is the
     * same instance handed to every screen below.
     */
    private val viewModel: SynapseViewModel by viewModels()

    /**
     * Forwards only the request code and grant results; the permissions array is not passed on, so
     * the Shizuku manager must match on the request code alone.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        viewModel.agenticManager.shizukuManager.onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the agentic manager when the activity finishes; on a configuration change the
        // view model, and the manager it owns, carry on into the new activity.
        if (!isChangingConfigurations) viewModel.agenticManager.destroy()
    }

    /**
     * Opt-ins cover rememberModalBottomSheetState and WindowInsets.isImeVisible, which are used
     * inside setContent.
     */
    @OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draw edge-to-edge so the obsidian background fills the screen edges while
        // insets are handled by the layout containers.
        enableEdgeToEdge()

        // Everything below recomposes from flows owned by the view model, so UI state outlives
        // activity recreation.
        setContent {
            // Resolve the brand color from the user's chosen palette index
            val accentIndex by viewModel.preferences.accentColorIndex.collectAsState()
            // Recomputed on every emission of the palette index, so a change made in settings
            // recolours the whole tree at once.
            val accentColor = viewModel.preferences.getAccentColor(accentIndex)

            // The theme wraps the navigation host, sheet and dialog alike, so all of them pick up
            // the accent colour.
            MyApplicationTheme(accentColor = accentColor) {
                // Remembered in composition, so the back stack is kept across recompositions.
                val navController = rememberNavController()
                val navBackStackEntry by navController.currentBackStackEntryAsState()
                // Before the NavHost has placed its first entry the back stack entry is null, so
                // the console route is assumed and its tab shows as selected from the start.
                val currentRoute = navBackStackEntry?.destination?.route ?: SynapseScreen.CONSOLE.route

                // Flow-collected inside the theme context
                val pendingAction by viewModel.pendingAction.collectAsState()
                // While this is false the onboarding dialog at the bottom of the tree is composed
                // over the other content.
                val isOnboardingCompleted by viewModel.preferences.isOnboardingCompleted.collectAsState()
                val systemStatusMessage by viewModel.systemStatusMessage.collectAsState()

                // Remembered so queued snackbars are not lost when the tree recomposes.
                val snackbarHostState = remember { SnackbarHostState() }

                // Modal Bottom Sheet state — hoisted here so it persists across recompositions
                val confirmationSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

                // Keyed on the message, so each new text restarts the effect. If a new message
                // arrives while one is showing, the old coroutine is cancelled. Its snackbar is
                // then dismissed and its clearStatusMessage call is skipped.
                LaunchedEffect(systemStatusMessage) {
                    // Copied into a local because a delegated property cannot be smart-cast to
                    // non-null.
                    val message = systemStatusMessage
                    if (message != null) {
                        // Suspends until the snackbar is dismissed or times out, so the message is
                        // cleared only after it has been shown.
                        snackbarHostState.showSnackbar(message)
                        viewModel.clearStatusMessage()
                    }
                }
                // Read during composition, so opening or closing the keyboard recomposes the
                // scaffold and adds or removes the bottom bar.
                val isImeVisible = WindowInsets.isImeVisible

                // Scaffold with an inline bottom navigation bar, hidden while the keyboard is open
                Scaffold(
                    modifier           = Modifier.fillMaxSize(),
                    containerColor     = ObsidianVoid,
                    snackbarHost       = { SnackbarHost(snackbarHostState) },
                    bottomBar = {
                        if (!isImeVisible) {
                            // The translucent background lives on this column rather than on the
                            // bar, so it also sits behind the hairline separator.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(GlassSurface.copy(alpha = 0.96f))
                            ) {
                                // Hairline separator rendered above the bar
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(1.dp)
                                        .background(GlassBorder.copy(alpha = 0.6f))
                                )
                                // Transparent with no tonal elevation so the column's background
                                // shows through. The default insets pad it above the system
                                // navigation bar, which matters because the activity draws
                                // edge-to-edge.
                                NavigationBar(
                                    modifier = Modifier.fillMaxWidth(),
                                    containerColor = Color.Transparent,
                                    tonalElevation = 0.dp,
                                    windowInsets = NavigationBarDefaults.windowInsets,
                                ) {
                                    // One item per SynapseScreen value, each tagged with its route
                                    // for UI tests.
                                    SynapseScreen.values().forEach { tab ->
                                        val isSelected = currentRoute == tab.route
                                        NavigationBarItem(
                                            selected = isSelected,
                                            onClick = {
                                                if (currentRoute != tab.route) {
                                                    // Tapping the tab that is already current does
                                                    // nothing. For other tabs the stack is cut back to
                                                    // the console, saving the state of what was popped.
                                                    // For example, Console, History, then the
                                                    // Automations tab leaves Console, Automations, and
                                                    // returning to History restores its saved state.
                                                    navController.navigate(tab.route) {
                                                        // Popping to the console keeps it as the base of the
                                                        // stack, so system back from any tab returns there.
                                                        popUpTo(SynapseScreen.CONSOLE.route) { saveState = true }
                                                        // Prevents a second copy of a destination that is
                                                        // already on top.
                                                        launchSingleTop = true
                                                        restoreState = true
                                                    }
                                                }
                                            },
                                            icon = {
                                                Icon(
                                                    imageVector = tab.icon,
                                                    contentDescription = tab.title,
                                                    modifier = Modifier.size(24.dp),
                                                )
                                            },
                                            label = {
                                                Text(
                                                    text = tab.title,
                                                    fontSize = 12.sp,
                                                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                                                    maxLines = 1
                                                )
                                            },
                                            colors = NavigationBarItemDefaults.colors(
                                                // Selected states — brand color with a faint indicator pill
                                                selectedIconColor   = accentColor,
                                                selectedTextColor   = accentColor,
                                                indicatorColor      = accentColor.copy(alpha = 0.18f),
                                                unselectedIconColor = TextTertiary,
                                                unselectedTextColor = TextTertiary,
                                            ),
                                            modifier = Modifier.testTag("nav_tab_${tab.route}")
                                        )
                                    }
                                }
                            }
                        }
                    }
                ) { innerPadding ->
                    NavHost(
                        navController = navController,
                        startDestination = SynapseScreen.CONSOLE.route,
                        modifier = Modifier
                            .fillMaxSize()
                            // Apply Scaffold inner padding first to clear the NavigationBar area
                            .padding(innerPadding)
                            // Consume the insets already covered by the inner padding so
                            // imePadding doesn't add them a second time.
                            .consumeWindowInsets(innerPadding)
                            // Dynamically pad up when the Soft Keyboard is active
                            .imePadding()
                    ) {
                        // Start destination. Its settings shortcut navigates without the tab
                        // options, so settings is stacked above the console and back returns to
                        // it; the Settings tab still shows as selected because the current route
                        // matches.
                        composable(SynapseScreen.CONSOLE.route) {
                            HomeScreen(
                                viewModel = viewModel,
                                onNavigateToSettings = {
                                    navController.navigate(SynapseScreen.SETTINGS.route)
                                }
                            )
                        }

                        // The reuse callback only navigates. Handing the chosen command to the
                        // console is left to the shared view model.
                        composable(SynapseScreen.HISTORY.route) {
                            HistoryScreen(
                                viewModel = viewModel,
                                onReuseCommand = {
                                    // Pops back to the console rather than stacking a copy above the history.
                                    navController.popBackStack(SynapseScreen.CONSOLE.route, inclusive = false)
                                }
                            )
                        }

                        composable(SynapseScreen.AUTOMATIONS.route) {
                            AutomationsScreen(viewModel = viewModel)
                        }

                        composable(SynapseScreen.SETTINGS.route) {
                            SettingsScreen(viewModel = viewModel)
                        }
                    }
                }

                // Confirmation Sheet for the action awaiting user approval
                pendingAction?.let { action ->
                    ActionConfirmationSheet(
                        action = action,
                        sheetState = confirmationSheetState,
                        onConfirm = { trustLowRisk -> viewModel.confirmPendingAction(trustLowRisk) },
                        onDismiss = { viewModel.cancelPendingAction() }
                    )
                }

                // Show Onboarding Dialog if first launch
                if (!isOnboardingCompleted) {
                    // Once preferences emits true for the completed flag, the condition fails on
                    // recomposition and the dialog leaves the tree.
                    OnboardingDialog(onComplete = {
                        viewModel.preferences.setOnboardingCompleted(true)
                    })
                }
            }
        }
    }
}
