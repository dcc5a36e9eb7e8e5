/*
 * Row type for one step of a reminder plan, ordered by sort_order and offset in days.
 */
package com.example.shared.db

public data class Reminder_plan_step(
  public val id: Long,
  public val plan_id: Long,
  public val plan_name: String?,
  public val offset_days: Long,
  public val slot: String,
  public val audio_type: String,
  public val sort_order: Long,
  public val server_version: String?,
  public val synced_at: String,
)
