/*
 * Static wrappers around single framework calls: creating a notification channel and stopping the
 * foreground state of a ReminderPlaybackService.
 */
package com.example.app

import android.app.NotificationChannel
import com.example.shared.audio.ReminderPlaybackService

object PlatformApiCalls {
    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        // NotificationChannel exists only from API 26.
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun stopForeground(service: ReminderPlaybackService, flags: Int) {
        // The Int flags overload of stopForeground exists only from API 24.
        service.stopForeground(flags)
    }
}
