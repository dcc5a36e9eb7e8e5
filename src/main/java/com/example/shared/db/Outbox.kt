/*
 * Row of a queued request, holding its method, path and JSON body, with status, attempt count and
 * last error.
 */
package com.example.shared.db

data class Outbox(
  val id: Long,
  val client_id: String,
  val method: String,
  val path: String,
  val body_json: String?,
  val status: String,
  val attempts: Long,
  val last_error: String?,
  val created_at: String,
  val sent_at: String?,
  val last_attempt_at: String?
)
