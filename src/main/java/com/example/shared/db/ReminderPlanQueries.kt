/*
 * Stores and reads a reminder plan with SQLDelight, using a table of plan steps and a meta table
 * whose only row has id 1. Each select returns a Query that runs its SQL through the driver only
 * when executed and maps each cursor row either with a caller-supplied mapper or into a row data
 * class. The typed overloads just pass a constructor lambda to the generic ones. Writes run
 * through driver.execute and then call notifyQueries with the table they touched, which is how
 * listening queries on that table learn to re-run. Both step lists come back ordered by
 * offset_days, then slot.
 */
package com.example.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ReminderPlanQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor columns are read by position 0 to 8 in the SELECT's column order, so changing the SQL
   * column order without the getters would mix up fields. A !! throws if that column comes back
   * null, while plan_name and server_version may be null.
   */
  public fun <T : Any> selectAllSteps(mapper: (
    id: Long,
    plan_id: Long,
    plan_name: String?,
    offset_days: Long,
    slot: String,
    audio_type: String,
    sort_order: Long,
    server_version: String?,
    synced_at: String,
  ) -> T): Query<T> = Query(-2026649745, arrayOf("reminder_plan_step"), driver, "ReminderPlan.sq",
      "selectAllSteps",
      "SELECT reminder_plan_step.id, reminder_plan_step.plan_id, reminder_plan_step.plan_name, reminder_plan_step.offset_days, reminder_plan_step.slot, reminder_plan_step.audio_type, reminder_plan_step.sort_order, reminder_plan_step.server_version, reminder_plan_step.synced_at FROM reminder_plan_step ORDER BY offset_days, slot") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!
    )
  }

  /**
   * Builds Reminder_plan_step from the generic query, so it has the same row order and
   * nullability.
   */
  public fun selectAllSteps(): Query<Reminder_plan_step> = selectAllSteps { id, plan_id,
      plan_name, offset_days, slot, audio_type, sort_order, server_version, synced_at ->
    Reminder_plan_step(
      id,
      plan_id,
      plan_name,
      offset_days,
      slot,
      audio_type,
      sort_order,
      server_version,
      synced_at
    )
  }

  public fun <T : Any> selectStepsByType(audio_type: String, mapper: (
    id: Long,
    plan_id: Long,
    plan_name: String?,
    offset_days: Long,
    slot: String,
    audio_type: String,
    sort_order: Long,
    server_version: String?,
    synced_at: String,
  ) -> T): Query<T> = SelectStepsByTypeQuery(audio_type) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!
    )
  }

  /**
   * The row value is named audio_type_ so it stays distinct from the filter parameter audio_type;
   * both hold the same text for every matched row.
   */
  public fun selectStepsByType(audio_type: String): Query<Reminder_plan_step> =
      selectStepsByType(audio_type) { id, plan_id, plan_name, offset_days, slot, audio_type_,
      sort_order, server_version, synced_at ->
    Reminder_plan_step(
      id,
      plan_id,
      plan_name,
      offset_days,
      slot,
      audio_type_,
      sort_order,
      server_version,
      synced_at
    )
  }

  public fun <T : Any> selectStepById(id: Long, mapper: (
    id: Long,
    plan_id: Long,
    plan_name: String?,
    offset_days: Long,
    slot: String,
    audio_type: String,
    sort_order: Long,
    server_version: String?,
    synced_at: String,
  ) -> T): Query<T> = SelectStepByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!
    )
  }

  /**
   * id_ keeps the row's id separate from the lookup argument id.
   */
  public fun selectStepById(id: Long): Query<Reminder_plan_step> = selectStepById(id) { id_, plan_id,
      plan_name, offset_days, slot, audio_type, sort_order, server_version, synced_at ->
    Reminder_plan_step(
      id_,
      plan_id,
      plan_name,
      offset_days,
      slot,
      audio_type,
      sort_order,
      server_version,
      synced_at
    )
  }

  /**
   * Only the row with id 1 is read, so meta acts as a single record; the query yields no row when
   * row 1 does not exist. Every column but id may be null.
   */
  public fun <T : Any> selectMeta(mapper: (
    id: Long,
    plan_id: Long?,
    plan_name: String?,
    server_version: String?,
    last_synced_at: String?,
  ) -> T): Query<T> = Query(-1549552658, arrayOf("reminder_plan_meta"), driver, "ReminderPlan.sq",
      "selectMeta",
      "SELECT reminder_plan_meta.id, reminder_plan_meta.plan_id, reminder_plan_meta.plan_name, reminder_plan_meta.server_version, reminder_plan_meta.last_synced_at FROM reminder_plan_meta WHERE id = 1 LIMIT 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectMeta(): Query<Reminder_plan_meta> = selectMeta { id, plan_id, plan_name,
      server_version, last_synced_at ->
    Reminder_plan_meta(
      id,
      plan_id,
      plan_name,
      server_version,
      last_synced_at
    )
  }

  /**
   * Removes every step and then notifies listeners on reminder_plan_step so step queries that are
   * being observed re-run; it returns whatever the driver reports for the statement.
   */
  public fun deleteAllSteps(): QueryResult<Long> {
    val result = driver.execute(-736954082, """DELETE FROM reminder_plan_step""", 0)
    notifyQueries(-736954082) { emit ->
      emit("reminder_plan_step")
    }
    return result
  }

  /**
   * INSERT OR REPLACE means an insert that hits an existing unique key overwrites that row instead
   * of failing.
   */
  public fun insertStep(
    id: Long?,
    plan_id: Long,
    plan_name: String?,
    offset_days: Long,
    slot: String,
    audio_type: String,
    sort_order: Long,
    server_version: String?,
    synced_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(1072761842,
        """
        |INSERT OR REPLACE INTO reminder_plan_step(id, plan_id, plan_name, offset_days, slot, audio_type, sort_order, server_version, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Bind indices start at 0 and follow the column list of the INSERT, not the parameter
          // names.
          bindLong(0, id)
          bindLong(1, plan_id)
          bindString(2, plan_name)
          bindLong(3, offset_days)
          bindString(4, slot)
          bindString(5, audio_type)
          bindLong(6, sort_order)
          bindString(7, server_version)
          bindString(8, synced_at)
        }
    // Notification comes after the write so listeners re-query and see the new row.
    notifyQueries(1072761842) { emit ->
      emit("reminder_plan_step")
    }
    return result
  }

  /**
   * The id is always 1, so each call overwrites the single meta row. All four columns are
   * replaced, so passing null for one clears its stored value.
   */
  public fun upsertMeta(
    plan_id: Long?,
    plan_name: String?,
    server_version: String?,
    last_synced_at: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-605534559,
        """
        |INSERT OR REPLACE INTO reminder_plan_meta(id, plan_id, plan_name, server_version, last_synced_at)
        |VALUES (1, ?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindLong(0, plan_id)
          bindString(1, plan_name)
          bindString(2, server_version)
          bindString(3, last_synced_at)
        }
    // Wakes selectMeta listeners, which registered for the reminder_plan_meta table name.
    notifyQueries(-605534559) { emit ->
      emit("reminder_plan_meta")
    }
    return result
  }

  /**
   * Keeps audio_type so every execute binds the same filter again. It listens on
   * reminder_plan_step, so insertStep and deleteAllSteps make it re-run.
   */
  private inner class SelectStepsByTypeQuery<out T : Any>(
    public val audio_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reminder_plan_step", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reminder_plan_step", listener = listener)
    }

    /**
     * A single bound parameter filters by audio_type; matching rows are sorted by offset_days and
     * then slot, so a step with offset 0 comes before one with offset 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(57355311,
        """SELECT reminder_plan_step.id, reminder_plan_step.plan_id, reminder_plan_step.plan_name, reminder_plan_step.offset_days, reminder_plan_step.slot, reminder_plan_step.audio_type, reminder_plan_step.sort_order, reminder_plan_step.server_version, reminder_plan_step.synced_at FROM reminder_plan_step WHERE audio_type = ? ORDER BY offset_days, slot""",
        mapper, 1) {
      bindString(0, audio_type)
    }

    /**
     * Gives the source file and query name, which shows up when the query is logged.
     */
    override fun toString(): String = "ReminderPlan.sq:selectStepsByType"
  }

  /**
   * Looks up one step by id; because of LIMIT 1 it yields at most one row, and no row when the id
   * is absent.
   */
  private inner class SelectStepByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reminder_plan_step", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reminder_plan_step", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1909133863,
        """SELECT reminder_plan_step.id, reminder_plan_step.plan_id, reminder_plan_step.plan_name, reminder_plan_step.offset_days, reminder_plan_step.slot, reminder_plan_step.audio_type, reminder_plan_step.sort_order, reminder_plan_step.server_version, reminder_plan_step.synced_at FROM reminder_plan_step WHERE id = ? LIMIT 1""",
        mapper, 1) {
      // Binds id as parameter 0 on every execute, so re-runs after a notification look up the same
      // step.
      bindLong(0, id)
    }

    override fun toString(): String = "ReminderPlan.sq:selectStepById"
  }
}
