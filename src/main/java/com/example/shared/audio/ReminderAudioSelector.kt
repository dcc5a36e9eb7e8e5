/*
 * Plays a cached reminder clip through one shared MediaPlayer on the alarm stream. play asks
 * resolveFile for the first non-empty file among several extensions, then hands it to playFile.
 * playFile stops and releases any current player before building a new one, so only the newest
 * player is kept in the field. The completion and error listeners clear the field only if it still
 * points at their own player, so a newer player is not dropped.
 */
package com.example.shared.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.File

/**
 * Plays the user's cached reminder audio (no assets-audio fallback).
 */
object ReminderAudioSelector {

    /**
     * Volatile makes the field's writes from listener callbacks visible to other threads.
     */
    @Volatile
    private var player: MediaPlayer? = null

    /**
     * @return true if something was cached and playback was started.
     */
    fun play(
        context: Context,
        language: String,
        type: String,
        loop: Boolean = false
    ): Boolean {
        val file = resolveFile(context, language, type) ?: return false
        return playFile(file, loop)
    }

    fun resolveFile(
        context: Context,
        language: String,
        type: String
    ): File? {
        // Order decides ties: with both mp3 and wav cached, mp3 is played; zero-length files are
        // skipped.
        val exts = listOf("mp3", "m4a", "wav", "ogg")
        for (ext in exts) {
            val f = AudioPackStorage.fileFor(context, language, type, ext)
            if (f.exists() && f.length() > 0) return f
        }
        return null
    }

    fun playFile(file: File, loop: Boolean = false): Boolean {
        return try {
            stop()
            val mp = MediaPlayer()
            // Held at once, so the catch below releases a player whose prepare or start fails.
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(file.absolutePath)
            mp.isLooping = loop
            // With loop true, MediaPlayer reports no completion, so a looping player lives until
            // stop or an error.
            mp.setOnCompletionListener {
                try { it.release() } catch (_: Throwable) {}
                if (player === it) player = null
            }
            mp.setOnErrorListener { _, _, _ ->
                try { mp.release() } catch (_: Throwable) {}
                if (player === mp) player = null
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener.
                true
            }
            // prepare is synchronous, so the file is read on the calling thread before start.
            mp.prepare()
            mp.start()
            player = mp
            true
        } catch (t: Throwable) {
            Log.e("ReminderAudioSelector", "playFile failed", t)
            // Releases the half-built player already held in the field.
            stop()
            false
        }
    }

    fun stop() {
        try {
            player?.apply {
                // Inside apply this is MediaPlayer.stop, not this object's stop, because the
                // receiver's member wins.
                if (isPlaying) stop()
                release()
            }
        } catch (_: Throwable) {
        } finally {
            // The field is cleared even when stop or release throws.
            player = null
        }
    }
}
