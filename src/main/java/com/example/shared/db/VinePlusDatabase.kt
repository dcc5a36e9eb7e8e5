/*
 * Declares the database entry point, which exposes four query groups that share one set of
 * transactions. Its companion supplies the schema and a constructor that takes a driver, and both
 * are provided by extensions in the shared package.
 */
package com.example.shared.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.example.shared.db.shared.newInstance
import com.example.shared.db.shared.schema

public interface VinePlusDatabase : Transacter {
  public val audioReminderQueries: AudioReminderQueries

  public val notesQueries: NotesQueries

  public val reminderPlanQueries: ReminderPlanQueries

  public val vinePlusDatabaseQueries: VinePlusDatabaseQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = VinePlusDatabase::class.schema

    /**
     * Each call builds a new instance, so VinePlusDb keeps one and reuses it.
     */
    public operator fun invoke(driver: SqlDriver): VinePlusDatabase =
        VinePlusDatabase::class.newInstance(driver)
  }
}
