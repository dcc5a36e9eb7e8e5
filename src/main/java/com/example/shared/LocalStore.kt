/*
 * Persists notes in one SQLite table through an anonymous SQLiteOpenHelper, implementing
 * NoteStore. The helper creates the notes table on first open at schema version 1. addNote inserts
 * a row with its text bound as a parameter, and getNotes reads every row back.
 */
package com.example.shared

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LocalStore(context: Context) : NoteStore {

    private val helper = object : SQLiteOpenHelper(context, "kmp_test.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE notes (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    text TEXT NOT NULL
                )
                """.trimIndent()
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    override fun addNote(note: Note) {
        helper.writableDatabase.execSQL(
            "INSERT INTO notes (text) VALUES (?)",
            arrayOf(note.text)
        )
    }

    override fun getNotes(): List<Note> {
        val notes = mutableListOf<Note>()

        // Ordering by the autoincrement id in descending order returns the newest note first. The
        // use block closes the cursor even if reading throws.
        helper.readableDatabase.rawQuery(
            "SELECT text FROM notes ORDER BY id DESC",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                notes += Note(cursor.getString(0))
            }
        }

        return notes
    }
}
