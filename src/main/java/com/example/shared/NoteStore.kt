/*
 * Declares adding a note and reading all notes back; LocalStore implements it.
 */
package com.example.shared

interface NoteStore {
    fun addNote(note: Note)
    fun getNotes(): List<Note>
}
