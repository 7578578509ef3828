package com.miviren.synapse.data.model

/**
 * What a detected or proposed action does; GENERAL_CHAT means no device action.
 */
enum class ActionType {
    CALL, SMS, ALARM, TIMER, OPEN_APP, WEATHER, REMINDER, NOTE, CALENDAR, WEB_SEARCH, SYSTEM_TOGGLE, AGENTIC_ADB, GENERAL_CHAT
}
