package com.example.shared.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the reminder notification's Stop action and its delete intent: silences the reminder
 * audio, whether the playback service or the in-process player is playing it.
 */
class ReminderStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_STOP) return
        ReminderPlaybackService.stop(context)
        ReminderAudioSelector.stop()
    }

    companion object {
        const val ACTION_STOP = "com.example.shared.audio.STOP_REMINDER_AUDIO"
    }
}
