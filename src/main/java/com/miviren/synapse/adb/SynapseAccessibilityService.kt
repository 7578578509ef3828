package com.miviren.synapse.adb

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.miviren.synapse.context.ScreenDumpProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * The accessibility service the user enables in system settings; while it is connected its
 * instance is published so SynapseAccessibilityManager can read and drive the screen.
 */
class SynapseAccessibilityService : AccessibilityService() {

    companion object {
        @Volatile
        var instance: SynapseAccessibilityService? = null
            private set
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    // Commands query the active window on demand, so events need no handling.
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}

/**
 * Runs the accessibility_* commands the agentic prompt offers against the connected service.
 */
class SynapseAccessibilityManager(context: Context) : ScreenDumpProvider {

    val isServiceEnabled: Boolean
        get() = SynapseAccessibilityService.instance != null

    suspend fun executeCommand(command: String): Result<String> {
        val service = SynapseAccessibilityService.instance ?: return Result.failure(
            IllegalStateException("Accessibility service is not enabled. Enable SYNAPSE in Settings > Accessibility.")
        )
        val parts = command.trim().split(Regex("\\s+"))
        val arg = command.trim().removePrefix(parts[0]).trim()
        return runCatching {
            when (parts[0]) {
                "accessibility_dump_screen" -> dump(root(service))
                "accessibility_find_and_click" -> findAndClick(root(service), arg)
                "accessibility_tap" -> {
                    val (x, y) = numbers(parts, 2)
                    gesture(service, Path().apply { moveTo(x, y) }, 50)
                    "Tapped (${x.toInt()}, ${y.toInt()})"
                }
                "accessibility_input_text" -> {
                    val field = root(service).findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable }
                        ?: error("No focused editable field to type into.")
                    val args = Bundle().apply {
                        putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, arg)
                    }
                    check(field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) { "The field refused the text." }
                    "Typed \"$arg\""
                }
                "accessibility_scroll_down" -> scroll(root(service), AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, "down")
                "accessibility_scroll_up" -> scroll(root(service), AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, "up")
                "accessibility_swipe" -> {
                    val (x1, y1, x2, y2) = numbers(parts, 4)
                    val ms = parts.getOrNull(5)?.toLongOrNull()?.coerceIn(50, 5000) ?: 300
                    gesture(service, Path().apply { moveTo(x1, y1); lineTo(x2, y2) }, ms)
                    "Swiped from (${x1.toInt()}, ${y1.toInt()}) to (${x2.toInt()}, ${y2.toInt()}) in ${ms}ms"
                }
                "accessibility_press_back" -> global(service, AccessibilityService.GLOBAL_ACTION_BACK, "Back")
                "accessibility_press_home" -> global(service, AccessibilityService.GLOBAL_ACTION_HOME, "Home")
                "accessibility_press_recents" -> global(service, AccessibilityService.GLOBAL_ACTION_RECENTS, "Recents")
                else -> throw IllegalArgumentException("Unknown accessibility command: ${parts[0]}")
            }
        }
    }

    override suspend fun getActivePackage(): String =
        SynapseAccessibilityService.instance?.rootInActiveWindow?.packageName?.toString() ?: "unknown"

    override suspend fun getScreenHierarchy(): String =
        executeCommand("accessibility_dump_screen").getOrElse { it.message ?: it.toString() }

    private fun root(service: AccessibilityService): AccessibilityNodeInfo =
        service.rootInActiveWindow ?: error("No active window to read.")

    private fun numbers(parts: List<String>, count: Int): List<Float> {
        val values = parts.drop(1).take(count).mapNotNull { it.toFloatOrNull() }
        require(values.size == count) { "${parts[0]} needs $count numeric coordinates." }
        return values
    }

    private fun gesture(service: AccessibilityService, path: Path, durationMs: Long) {
        val stroke = GestureDescription.StrokeDescription(path, 0, durationMs)
        check(service.dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), null, null)) {
            "The gesture could not be dispatched."
        }
    }

    private fun global(service: AccessibilityService, action: Int, name: String): String {
        check(service.performGlobalAction(action)) { "Global action $name failed." }
        return "Pressed $name"
    }

    /** Visits the node and its descendants, parents first. */
    private fun walk(node: AccessibilityNodeInfo, visit: (AccessibilityNodeInfo) -> Unit) {
        visit(node)
        for (i in 0 until node.childCount) node.getChild(i)?.let { walk(it, visit) }
    }

    /** Nodes that carry text, an id or an action; bare layout containers are left out. */
    private fun dump(root: AccessibilityNodeInfo): String {
        val nodes = JSONArray()
        walk(root) { node ->
            val text = (node.text ?: node.contentDescription)?.toString().orEmpty()
            val id = node.viewIdResourceName.orEmpty()
            if (text.isNotEmpty() || id.isNotEmpty() || node.isClickable || node.isEditable) {
                val bounds = Rect().also { node.getBoundsInScreen(it) }
                nodes.put(
                    JSONObject().put("text", text).put("id", id).put("bounds", bounds.toShortString())
                        .put("clickable", node.isClickable).put("editable", node.isEditable)
                )
            }
        }
        return nodes.toString()
    }

    private fun findAndClick(root: AccessibilityNodeInfo, query: String): String {
        require(query.isNotEmpty()) { "accessibility_find_and_click needs a text or id." }
        val byText = root.findAccessibilityNodeInfosByText(query)
        val id = if (":id/" in query) query else "${root.packageName}:id/$query"
        val node = byText.firstOrNull { it.text?.toString().equals(query, ignoreCase = true) } ?: byText.firstOrNull()
            ?: root.findAccessibilityNodeInfosByViewId(id).firstOrNull()
            ?: error("No element matching \"$query\" on screen.")
        var target: AccessibilityNodeInfo? = node
        while (target != null && !target.isClickable) target = target.parent
        checkNotNull(target) { "\"$query\" is not clickable." }
        check(target.performAction(AccessibilityNodeInfo.ACTION_CLICK)) { "Clicking \"$query\" failed." }
        return "Clicked \"$query\""
    }

    private fun scroll(root: AccessibilityNodeInfo, action: Int, direction: String): String {
        var scrollable: AccessibilityNodeInfo? = null
        walk(root) { if (scrollable == null && it.isScrollable) scrollable = it }
        val node = scrollable ?: error("Nothing on screen can scroll.")
        check(node.performAction(action)) { "Scrolling $direction failed." }
        return "Scrolled $direction"
    }
}
