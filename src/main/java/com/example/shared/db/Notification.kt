/*
 * Row of a stored notification; action_required, read and sys_notified are Long columns, and
 * synced_at is its only required timestamp.
 */
package com.example.shared.db

data class Notification(
  val id: Long,
  val type: String?,
  val category: String?,
  val title: String?,
  val body: String?,
  val action_url: String?,
  val action_required: Long,
  val priority: Long?,
  val read: Long,
  val read_at: String?,
  val created_at: String?,
  val updated_at: String?,
  val synced_at: String,
  val sys_notified: Long
)
