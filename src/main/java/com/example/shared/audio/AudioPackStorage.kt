/*
 * Maps a language and a file type to paths under filesDir/audio, creating folders on demand.
 * languageDir and fileFor pass each resolved path through requireDirectChild, so callers get an
 * IllegalArgumentException for names that leave their folder. The delete helpers swallow every
 * error.
 */
package com.example.shared.audio

import android.content.Context
import java.io.File

/**
 * Where the audio pack files are stored.
 *
 * Layout:
 *   filesDir/audio/<language>/payment.<ext>
 *   filesDir/audio/<language>/overdue.<ext>
 */
object AudioPackStorage {
    private const val BASE_DIR = "audio"

    fun baseDir(context: Context): File {
        val dir = File(context.filesDir, BASE_DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun languageDir(context: Context, language: String): File {
        val base = baseDir(context)
        val dir = requireDirectChild(base, File(base, language))
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun fileFor(context: Context, language: String, type: String, extension: String = "mp3"): File {
        // Any type other than payment or overdue is stored under the payment name.
        val safeType = if (listOf("payment", "overdue").contains(type)) type else "payment"
        val dir = languageDir(context, language)
        return requireDirectChild(dir, File(dir, "$safeType.$extension"))
    }

    private fun requireDirectChild(parent: File, child: File): File {
        // Compares canonical paths, so separators and dot segments fail. The language "a/b"
        // resolves to a grandchild, and ".." resolves to the base folder's parent.
        require(child.canonicalFile.parentFile == parent.canonicalFile) { "invalid path: ${child.path}" }
        return child
    }

    fun deleteLanguage(context: Context, language: String) {
        try {
            val dir = languageDir(context, language)
            dir.listFiles()?.forEach { it.delete() }
            dir.delete()
        } catch (_: Throwable) {
        }
    }

    fun deleteAll(context: Context) {
        try {
            val base = baseDir(context)
            base.listFiles()?.forEach {
                // Each language folder is emptied first, because delete removes only empty
                // directories.
                if (it.isDirectory) it.listFiles()?.forEach { f -> f.delete() }
                it.delete()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Looks for the .mp3 name, since no extension is passed to fileFor.
     */
    fun exists(context: Context, language: String, type: String): Boolean {
        val f = fileFor(context, language, type)
        return f.exists() && f.length() > 0
    }

    fun sizeOf(context: Context, language: String, type: String): Long {
        val f = fileFor(context, language, type)
        return if (f.exists()) f.length() else 0
    }
}
