/*
 * Holds one reminder config row, with enabled stored as a Long and times as nullable strings.
 */
package com.example.shared.db

public data class Reminder_config(
  public val id: Long,
  public val morning: String?,
  public val evening: String?,
  public val enabled: Long,
  public val last_synced_at: String?,
  public val last_overdue_notify_at: String?,
)
