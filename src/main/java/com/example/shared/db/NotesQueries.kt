/*
 * Runs the queries on the notes table: it lists notes newest id first and inserts new notes. After
 * each insert it notifies listeners registered on the notes table.
 */
package com.example.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class NotesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The !! calls treat both columns as non-null.
   */
  public fun <T : Any> selectNotes(mapper: (id: Long, text: String) -> T): Query<T> = Query(1_310_221_306,
      arrayOf("notes"), driver, "Notes.sq", "selectNotes", """
  |SELECT id, text
  |FROM notes
  |ORDER BY id DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectNotes(): Query<Notes> = selectNotes { id, text ->
    Notes(id, text)
  }

  /**
   * Binds the text to parameter index 0 of the INSERT.
   */
  public fun insertNote(text: String): QueryResult<Long> {
    val result = driver.execute(-245_106_986, """INSERT INTO notes(text)
        |VALUES (?)""".trimMargin(), 1) {
          bindString(0, text)
        }
    // Runs after execute, so listeners re-read once the row exists.
    notifyQueries(-245_106_986) { emit ->
      emit("notes")
    }
    return result
  }
}
