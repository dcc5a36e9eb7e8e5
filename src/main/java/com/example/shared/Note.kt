package com.example.shared

/**
 * One stored note; LocalStore keeps only its text.
 */
data class Note(val text: String)
