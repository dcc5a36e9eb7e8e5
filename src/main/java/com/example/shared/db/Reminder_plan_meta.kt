/*
 * Row type holding one stored reminder plan's identity and sync metadata.
 */
package com.example.shared.db

public data class Reminder_plan_meta(
  public val id: Long,
  public val plan_id: Long?,
  public val plan_name: String?,
  public val server_version: String?,
  public val last_synced_at: String?,
)
