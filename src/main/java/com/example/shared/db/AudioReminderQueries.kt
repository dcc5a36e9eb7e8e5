/*
 * Runs the SQL for audio_pack and reminder_config through a SqlDriver and maps each row into
 * Reminder_config or Audio_pack. Reads return Query objects that listeners subscribe to by table
 * name. Each write executes its statement and then calls notifyQueries with the table it touched,
 * so subscribed queries on that table re-run. selectPack needs a dedicated inner query class
 * because it carries bound arguments, and it listens on audio_pack just as selectAllPack does.
 * Every config read and write targets the row with id 1.
 */
package com.example.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries over audio_pack and reminder_config. reminder_config holds one row, id 1.
 */
public class AudioReminderQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Before the first upsertConfig there is no row, so this query yields nothing and callers must
   * handle an empty result. The `!!` on id and enabled means a null in either column throws while
   * mapping.
   */
  public fun selectConfig(): Query<Reminder_config> = Query(1_502_316_811, arrayOf("reminder_config"),
      driver, "AudioReminder.sq", "selectConfig",
      "SELECT reminder_config.id, reminder_config.morning, reminder_config.evening, reminder_config.enabled, reminder_config.last_synced_at, reminder_config.last_overdue_notify_at FROM reminder_config WHERE id = 1 LIMIT 1") { cursor ->
    Reminder_config(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * Rows are sorted by language and then by type. The listing order therefore stays stable between
   * runs.
   */
  public fun selectAllPack(): Query<Audio_pack> = Query(-1_207_642_930, arrayOf("audio_pack"), driver,
      "AudioReminder.sq", "selectAllPack",
      "SELECT audio_pack.language, audio_pack.type, audio_pack.file_path, audio_pack.file_size, audio_pack.server_updated_at, audio_pack.downloaded_at FROM audio_pack ORDER BY language, type") { cursor ->
    audioPack(cursor)
  }

  /**
   * Delegates to SelectPackQuery, which matches at most one row because of its LIMIT 1.
   */
  public fun selectPack(language: String, type: String): Query<Audio_pack> =
      SelectPackQuery(language, type) { cursor -> audioPack(cursor) }

  /**
   * Column indexes follow the SELECT lists in both selectAllPack and SelectPackQuery, so
   * reordering either list breaks this mapping. Every column is asserted non-null, so a null
   * anywhere throws instead of returning a row.
   */
  private fun audioPack(cursor: SqlCursor): Audio_pack = Audio_pack(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getLong(3)!!,
    cursor.getString(4)!!,
    cursor.getString(5)!!
  )

  /**
   * Replaces the whole single row, so a null argument clears the stored value.
   */
  public fun upsertConfig(
    morning: String?,
    evening: String?,
    enabled: Long,
    last_synced_at: String?,
    last_overdue_notify_at: String?,
  ): QueryResult<Long> {
    // The id is fixed at 1, so INSERT OR REPLACE overwrites the single row instead of adding a
    // second one.
    val result = driver.execute(-872_015_446, """
        |INSERT OR REPLACE INTO reminder_config(id, morning, evening, enabled, last_synced_at, last_overdue_notify_at)
        |VALUES (1, ?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, morning)
          bindString(1, evening)
          bindLong(2, enabled)
          bindString(3, last_synced_at)
          bindString(4, last_overdue_notify_at)
        }
    // Notifying after the write makes selectConfig observers re-query and see the new values.
    notifyQueries(-872_015_446) { emit ->
      emit("reminder_config")
    }
    return result
  }

  /**
   * One row per (language, type); a new download of the same pair replaces it.
   */
  public fun upsertPack(
    language: String,
    type: String,
    local_path: String,
    bytes: Long,
    server_updated_at: String,
    downloaded_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_394_750_212, """
        |INSERT OR REPLACE INTO audio_pack(language, type, file_path, file_size, server_updated_at, downloaded_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, language)
          bindString(1, type)
          // The local_path argument lands in the file_path column and bytes in file_size.
          bindString(2, local_path)
          bindLong(3, bytes)
          bindString(4, server_updated_at)
          bindString(5, downloaded_at)
        }
    // This also wakes SelectPackQuery listeners, because they register on audio_pack.
    notifyQueries(1_394_750_212) { emit ->
      emit("audio_pack")
    }
    return result
  }

  /**
   * Touches only the stored row; with no config row nothing is written.
   */
  public fun updateLastOverdueNotify(last_overdue_notify_at: String?): QueryResult<Long> {
    // When no row with id 1 exists, the returned count of changed rows is 0.
    val result = driver.execute(-301_668_257,
        """UPDATE reminder_config SET last_overdue_notify_at = ? WHERE id = 1""", 1) {
          bindString(0, last_overdue_notify_at)
        }
    // The notification is sent even when the UPDATE changed nothing.
    notifyQueries(-301_668_257) { emit ->
      emit("reminder_config")
    }
    return result
  }

  /**
   * Holds the language and type to bind on each execution. It registers listeners on the whole
   * audio_pack table, so a write to any pair re-runs it.
   */
  private inner class SelectPackQuery<out T : Any>(
    public val language: String,
    public val type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("audio_pack", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("audio_pack", listener = listener)
    }

    /**
     * Both placeholders are bound on every execute, so a re-run after a notification uses the same
     * pair.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(655_190_043,
        """SELECT audio_pack.language, audio_pack.type, audio_pack.file_path, audio_pack.file_size, audio_pack.server_updated_at, audio_pack.downloaded_at FROM audio_pack WHERE language = ? AND type = ? LIMIT 1""",
        mapper, 2) {
      bindString(0, language)
      bindString(1, type)
    }

    override fun toString(): String = "AudioReminder.sq:selectPack"
  }
}
