/*
 * Row of a key-value table whose value column may be null.
 */
package com.example.shared.db

data class Meta(
  val key: String,
  val value_: String?
)
