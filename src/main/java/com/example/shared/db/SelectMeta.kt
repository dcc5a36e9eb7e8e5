/*
 * Row type whose single nullable column value_ carries a selected value.
 */
package com.example.shared.db

public data class SelectMeta(
  public val value_: String?,
)
