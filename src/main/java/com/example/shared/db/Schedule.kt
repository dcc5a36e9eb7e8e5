/*
 * Row type for one installment schedule entry of a contract. Amounts are stored both as kobo
 * integers and as naira strings. Only id, contract_id and synced_at are non-null.
 */
package com.example.shared.db

public data class Schedule(
  public val id: Long,
  public val contract_id: Long,
  public val week_number: Long?,
  public val due_date: String?,
  public val due_date_short: String?,
  public val amount_kobo: Long?,
  public val amount_naira: String?,
  public val paid_amount_kobo: Long?,
  public val paid_amount_naira: String?,
  public val status: String?,
  public val paid_at: String?,
  public val updated_at: String?,
  public val synced_at: String,
)
