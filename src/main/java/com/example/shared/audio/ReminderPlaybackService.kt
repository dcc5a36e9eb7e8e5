/*
 * Plays reminder audio inside a foreground service that is driven by start intents. ACTION_PLAY
 * posts a silent ongoing notification, takes a partial wake lock and plays the resolved file with
 * alarm usage. A stop request, playback completion, a player error, a missing file or a failed
 * start all end with stopPlayback followed by stopSelf. stopPlayback is the shared teardown path:
 * it releases the player and the wake lock and removes the foreground notification. The
 * companion's start and stop build the intents that callers send. Only one player exists at a
 * time, and a new play request replaces the current one.
 */
package com.example.shared.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Foreground Service that owns the MediaPlayer for reminder audio.
 *
 * The service stays alive until the MediaPlayer finishes, OR until the user
 * taps Stop. Playback uses alarm usage attributes.
 */
class ReminderPlaybackService : Service() {

    /**
     * Holds the current player, or null when nothing is playing. It is set before prepare, so
     * teardown can release a half-built player.
     */
    private var player: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action falls to the else branch and stops the service. Every
        // branch returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        when (intent?.action) {
            ACTION_STOP -> {
                stopPlayback()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_PLAY -> {
                val language = intent.getStringExtra(EXTRA_LANGUAGE) ?: "english"
                val type = intent.getStringExtra(EXTRA_TYPE) ?: "payment"
                val loop = intent.getBooleanExtra(EXTRA_LOOP, false)
                ensureChannel()
                // startForeground is called before the file is resolved. A service started through
                // startForegroundService therefore meets its foreground requirement even when no
                // audio file is found.
                startForeground(NOTIF_ID, buildNotification(type))
                acquireWakeLock()
                playAudio(language, type, loop)
                return START_NOT_STICKY
            }
            else -> {
                stopSelf()
                return START_NOT_STICKY
            }
        }
    }

    private fun playAudio(language: String, type: String, loop: Boolean) {
        // A null result means no file exists for this language and type pair, and the service
        // shuts down.
        val file = ReminderAudioSelector.resolveFile(this, language, type)
        if (file == null) {
            Log.w(TAG, "audio file missing for $language/$type")
            stopPlayback()
            stopSelf()
            return
        }
        try {
            // Tear down any prior player (replace-strategy: only one playback at time).
            player?.let {
                runCatching {
                    it.stop()
                    it.release()
                }
            }
            val mp = MediaPlayer().apply {
                // Held at once, so the catch below releases a player whose prepare or start fails.
                player = this
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                setDataSource(file.absolutePath)
                // When looping, the completion listener does not fire, so playback continues until
                // Stop, an error or teardown.
                isLooping = loop
                setOnCompletionListener {
                    stopPlayback()
                    stopSelf()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, _, _ ->
                    stopPlayback()
                    stopSelf()
                    true
                }
                // prepare is synchronous and blocks the service's main thread until the file is
                // ready.
                prepare()
                start()
            }
            player = mp
        } catch (t: Throwable) {
            Log.e(TAG, "play failed", t)
            stopPlayback()
            stopSelf()
        }
    }

    private fun stopPlayback() {
        // runCatching covers isPlaying and stop throwing on a player in an invalid state. The
        // field is cleared even if release fails.
        runCatching {
            player?.let {
                if (it.isPlaying) it.stop()
                it.release()
            }
        }
        player = null
        releaseWakeLock()
        runCatching {
            // Removes the notification as well as the foreground state.
            @Suppress("DEPRECATION")
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    private fun acquireWakeLock() {
        // A lock still held from an earlier play request is released before the new one.
        releaseWakeLock()
        runCatching {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val lock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "vineplus:reminder_playback",
            )
            // Because the lock is not reference counted, one release frees it no matter how many
            // times it was acquired.
            lock.setReferenceCounted(false)
            lock.acquire(15 * 60 * 1000L) // 15 min hard cap so we never leak
            wakeLock = lock
        }
    }

    private fun releaseWakeLock() {
        runCatching {
            // isHeld is false once the timeout has already dropped the lock, so release is skipped
            // in that case.
            wakeLock?.let { if (it.isHeld) it.release() }
        }
        wakeLock = null
    }

    override fun onDestroy() {
        stopPlayback()
        super.onDestroy()
    }

    /**
     * The service only supports starting and does not allow binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureChannel() {
        // Notification channels exist only from API 26, so on older versions there is nothing to
        // create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_PLAYBACK) != null) return
        val ch = NotificationChannel(
            CHANNEL_PLAYBACK,
            "Reminder Playback",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shown while reminder audio is playing"
            setShowBadge(false)
            // The channel has no sound or vibration, because the audio comes only from the
            // MediaPlayer.
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(type: String): Notification {
        val title = if (type == "overdue") "VinePlus reminder playing" else "VinePlus payment reminder"
        // The launcher activity is resolved by class name at runtime against the host app.
        val launch = Intent().apply {
            // Starts the activity set in ReminderNavigation, else the host app's MainActivity, by
            // class name. Any type other than "overdue" opens the payment reminder.
            setClassName(packageName, ReminderNavigation.mainActivityClassName ?: "com.example.app.MainActivity")
            // CLEAR_TOP together with SINGLE_TOP brings an existing activity instance forward with
            // the new intent instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_reminder", if (type == "overdue") "overdue" else "payment")
        }
        // The separate request codes 9301 and 9302 keep the two PendingIntents apart.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so the latest type wins.
        val openPi = PendingIntent.getActivity(
            this,
            9301,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopPi = PendingIntent.getService(
            this,
            9302,
            Intent(this, ReminderPlaybackService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The host package's launcher icon is looked up by name at runtime.
        val iconRes = resources.getIdentifier("ic_launcher", "mipmap", packageName)
        return NotificationCompat.Builder(this, CHANNEL_PLAYBACK)
            .setSmallIcon(iconRes)
            .setContentTitle(title)
            .setContentText("Tap to open VinePlus. Swipe or tap Stop to silence.")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openPi)
            .setDeleteIntent(stopPi)
            .addAction(0, "Stop", stopPi)
            .build()
    }

    companion object {
        private const val TAG = "ReminderPlayback"
        /**
         * Every play request reuses this one ID, so a new request updates the existing
         * notification.
         */
        private const val NOTIF_ID = 9201
        const val ACTION_PLAY = "com.example.shared.audio.PLAYBACK_PLAY"
        const val ACTION_STOP = "com.example.shared.audio.PLAYBACK_STOP"
        const val CHANNEL_PLAYBACK = "vineplus_reminder_playback"
        const val EXTRA_LANGUAGE = "language"
        const val EXTRA_TYPE = "type"
        const val EXTRA_LOOP = "loop"

        /**
         * From API 26 this uses startForegroundService, which requires the ACTION_PLAY branch to
         * call startForeground soon after.
         */
        fun start(context: Context, language: String, type: String, loop: Boolean) {
            val intent = Intent(context, ReminderPlaybackService::class.java).apply {
                action = ACTION_PLAY
                putExtra(EXTRA_LANGUAGE, language)
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_LOOP, loop)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, ReminderPlaybackService::class.java).apply {
                action = ACTION_STOP
            }
            // A plain startService is used, and runCatching swallows failures such as
            // background-start restrictions. If the service was not running, it is created only to
            // stop again.
            runCatching { context.startService(intent) }
        }
    }
}
