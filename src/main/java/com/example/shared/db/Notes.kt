/*
 * Row of the notes table: a numeric id and non-null text.
 */
package com.example.shared.db

data class Notes(
  val id: Long,
  val text: String
)
