/*
 * Keeps the locally stored audio pack in step with the server for the signed-in user.
 * downloadIfChanged reads the token from AuthStore, fetches the manifest through AudioReminderApi,
 * deletes the folders of other languages, and then, for each typed entry, compares the server
 * timestamp with the audioReminder row to download only files that are stale or missing.
 * AudioPackStorage supplies the checked paths, and each written file is recorded with upsertPack
 * so a later run can skip it. Every network call runs inside runBlocking on one lazily created
 * client.
 */
package com.example.shared.audio

import android.content.Context
import android.util.Log
import com.example.shared.AuthStore
import com.example.shared.api.ApiClient
import com.example.shared.api.customer.AudioReminderApi
import com.example.shared.db.VinePlusDb
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpHeaders
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * Fetches the pack manifest and downloads each file whose server timestamp differs from the stored
 * one, or whose stored file is gone. Blocks the calling thread, so keep it off the main thread.
 */
object AudioPackDownloader {
    private val client: HttpClient by lazy { ApiClient.create() }

    /**
     * Outcome of one run. message is set only by the early returns before any file is handled. On
     * a full run, every entry with a non-blank url adds to exactly one of downloaded, skipped or
     * errors.
     */
    data class Result(
        val success: Boolean,
        val language: String? = null,
        val downloaded: Int = 0,
        val skipped: Int = 0,
        val errors: Int = 0,
        val message: String? = null
    )

    fun downloadIfChanged(context: Context): Result {
        val ctx = context.applicationContext
        val token = AuthStore(ctx).getToken()
        if (token.isNullOrBlank()) return Result(false, message = "no-token")

        val api = AudioReminderApi(client)
        val pack = try {
            runBlocking { api.pack(token) }
        } catch (t: Throwable) {
            return Result(false, message = "manifest-failed: ${t.message}")
        }

        val data = pack.data ?: return Result(false, message = "empty-manifest")
        val newLang = data.language
        if (newLang.isNullOrBlank()) return Result(false, message = "empty-manifest")
        /**
         * languageDir is called here only to check the name, and it creates the folder as a side
         * effect. A name that does not resolve to a direct child of the base folder, such as
         * "../x", makes it throw, and the run stops.
         */
        val langOk = try {
            AudioPackStorage.languageDir(ctx, newLang)
            true
        } catch (_: IllegalArgumentException) {
            false
        }
        if (!langOk) return Result(false, message = "invalid-language")
        val dbQueries = VinePlusDb.get(ctx).audioReminderQueries

        /**
         * Runs only after the manifest has passed the checks above, so a failed fetch leaves the
         * previous language's files in place.
         */
        cleanupOldLanguages(ctx, newLang)

        var downloaded = 0
        var skipped = 0
        var errors = 0

        for ((type, fileInfo) in data.files) {
            val url = fileInfo.url
            // Entries without a url are dropped without being counted.
            if (url.isNullOrBlank()) continue

            // A failing query is treated as a missing row, so that file is downloaded again.
            val localPack = try {
                dbQueries.selectPack(newLang, type).executeAsOneOrNull()
            } catch (_: Throwable) {
                null
            }
            // A missing updatedAt becomes "", which still matches a row stored with "" and is
            // skipped. A row whose file is gone, say removed with its language's folder, is
            // downloaded again.
            val remoteTs = fileInfo.updatedAt ?: ""
            if (localPack != null && localPack.server_updated_at == remoteTs && File(localPack.file_path).exists()) {
                skipped++
                continue
            }

            val ext = guessExtension(fileInfo.mime, fileInfo.originalName)
            val targetFile = try {
                AudioPackStorage.fileFor(ctx, newLang, type, ext)
            } catch (t: IllegalArgumentException) {
                Log.e("AudioPackDownloader", "invalid target: $type", t)
                errors++
                continue
            }
            // The body goes to a sibling .tmp file first, and the target is replaced only after
            // the whole download has been written.
            val tmpFile = File(targetFile.parentFile, "${targetFile.name}.tmp")

            // ok takes the value returned by renameTo, so a rename that returns false counts as an
            // error. The old target has already been deleted by then.
            val ok = try {
                val bytes = runBlocking {
                    client.get(url) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }.bodyAsBytes()
                }
                tmpFile.outputStream().use { os -> os.write(bytes) }
                if (targetFile.exists()) targetFile.delete()
                tmpFile.renameTo(targetFile)
            } catch (t: Throwable) {
                Log.e("AudioPackDownloader", "download failed: $type", t)
                if (tmpFile.exists()) tmpFile.delete()
                false
            }

            // An empty file also counts as an error, even when the rename succeeded.
            if (ok && targetFile.exists() && targetFile.length() > 0) {
                try {
                    dbQueries.upsertPack(
                        language = newLang,
                        type = type,
                        local_path = targetFile.absolutePath,
                        bytes = targetFile.length(),
                        server_updated_at = remoteTs,
                        downloaded_at = nowIso()
                    )
                } catch (t: Throwable) {
                    // A failed upsert is only logged, and the entry still counts as downloaded.
                    Log.e("AudioPackDownloader", "db upsert failed", t)
                }
                downloaded++
            } else {
                errors++
            }
        }

        /**
         * success is false if even one entry failed, though files that were skipped or downloaded
         * stay on disk.
         */
        return Result(
            success = errors == 0,
            language = newLang,
            downloaded = downloaded,
            skipped = skipped,
            errors = errors
        )
    }

    private fun cleanupOldLanguages(ctx: Context, currentLang: String) {
        try {
            val base = AudioPackStorage.baseDir(ctx)
            base.listFiles()?.forEach { dir ->
                if (dir.isDirectory && dir.name != currentLang) {
                    dir.listFiles()?.forEach { it.delete() }
                    dir.delete()
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * The original name's suffix wins when it is purely letters or digits: "Chime.MP3" gives
     * "mp3". "a.m-4a" or a name with no dot falls back to the mime type, and an unknown or null
     * mime gives "mp3".
     */
    private fun guessExtension(mime: String?, originalName: String?): String {
        if (originalName != null) {
            val ext = originalName.substringAfterLast('.', "")
            if (ext.isNotBlank() && ext.all { it.isLetterOrDigit() }) return ext.lowercase()
        }
        return when (mime?.lowercase()) {
            "audio/wav", "audio/x-wav" -> "wav"
            "audio/ogg" -> "ogg"
            "audio/aac", "audio/m4a", "audio/mp4" -> "m4a"
            else -> "mp3"
        }
    }

    /**
     * Formats the current local time with its UTC offset, which is written as Z at zero offset.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        return sdf.format(Date())
    }
}
