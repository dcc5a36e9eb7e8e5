package com.example.shared.audio

/**
 * Small in-memory holder for the Activity to open when an audio reminder fires.
 */
object ReminderNavigation {

    /** Full class name of the app Activity to open. */
    @Volatile
    var mainActivityClassName: String? = null
}
