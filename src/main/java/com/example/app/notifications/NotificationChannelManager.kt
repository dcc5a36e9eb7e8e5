/*
 * Creates the app's two notification channels on Android O and later: alerts at default importance
 * and payments at high importance. Both use vibration and the default notification sound with
 * notification-usage audio attributes. On older versions it returns without doing anything.
 * BootReceiver calls it, and so does NotificationDispatcher before every scan. Once a channel
 * exists on a device, the platform keeps its sound and vibration, so changing those settings here
 * does not affect installed channels.
 */
package com.example.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

object NotificationChannelManager {
    /**
     * NotificationDispatcher picks between these two IDs for every notification it posts.
     */
    const val CHANNEL_ALERTS = "vineplus_alerts"
    const val CHANNEL_PAYMENTS = "vineplus_payments"

    fun register(context: Context) {
        // Before Android O there are no channels, and the importance and sound come from each
        // notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audio = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        val alerts = NotificationChannel(
            CHANNEL_ALERTS,
            "VinePlus Alerts",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Account alerts, payment confirmations, announcements"
            enableVibration(true)
            setSound(defaultSound, audio)
        }
        val payments = NotificationChannel(
            CHANNEL_PAYMENTS,
            "VinePlus Payments",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Upcoming payment reminders"
            enableVibration(true)
            setSound(defaultSound, audio)
        }
        nm.createNotificationChannel(alerts)
        nm.createNotificationChannel(payments)
    }
}
