/*
 * Supplies the concrete database behind the VinePlusDatabase interface. VinePlusDatabaseImpl
 * builds one query object per group over the same driver, and Schema creates every table on an
 * empty SQLite database. The two KClass extensions at the end are what the interface's companion
 * calls, so VinePlusDatabase(driver) and VinePlusDatabase.Schema both resolve here. Schema has to
 * run before any queries are used, because create issues plain CREATE TABLE statements and migrate
 * runs nothing.
 */
package com.example.shared.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.example.shared.db.AudioReminderQueries
import com.example.shared.db.NotesQueries
import com.example.shared.db.ReminderPlanQueries
import com.example.shared.db.VinePlusDatabase
import com.example.shared.db.VinePlusDatabaseQueries
import kotlin.reflect.KClass

/**
 * Passes the driver to TransacterImpl for transactions and gives the same driver to each query
 * object, so all four work over one connection and share its transactions.
 */
internal class VinePlusDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver),
    VinePlusDatabase {
  override val audioReminderQueries: AudioReminderQueries = AudioReminderQueries(driver)

  override val notesQueries: NotesQueries = NotesQueries(driver)

  override val reminderPlanQueries: ReminderPlanQueries = ReminderPlanQueries(driver)

  override val vinePlusDatabaseQueries: VinePlusDatabaseQueries = VinePlusDatabaseQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Fixed at 1, which fits a migrate that has no steps to run.
    override val version: Long
      get() = 1

    // Executes fifteen CREATE TABLE statements in order, each with zero parameters. None of them
    // uses IF NOT EXISTS, so SQLite rejects the statement for any table that already exists,
    // unlike the bootstrap in VinePlusDb.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // trimMargin strips each line's leading spaces up to the '|' marker, so SQLite receives
      // ordinary multi-line SQL. audio_pack is keyed on the (language, type) pair, which allows
      // one row per combination.
      driver.execute(null, """
          |CREATE TABLE audio_pack (
          |    language TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    file_path TEXT NOT NULL,
          |    file_size INTEGER NOT NULL,
          |    server_updated_at TEXT NOT NULL,
          |    downloaded_at TEXT NOT NULL,
          |    PRIMARY KEY (language, type)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE reminder_config (
          |    id INTEGER PRIMARY KEY DEFAULT 1,
          |    morning TEXT,
          |    evening TEXT,
          |    enabled INTEGER NOT NULL DEFAULT 1,
          |    last_synced_at TEXT,
          |    last_overdue_notify_at TEXT
          |)
          """.trimMargin(), 0)
      // AUTOINCREMENT stops SQLite from reusing the ids of deleted notes.
      driver.execute(null, """
          |CREATE TABLE notes (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    text TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The id is taken as given rather than generated, and the columns match the ones VinePlusDb
      // creates with IF NOT EXISTS.
      driver.execute(null, """
          |CREATE TABLE reminder_plan_step (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    plan_id INTEGER NOT NULL,
          |    plan_name TEXT,
          |    offset_days INTEGER NOT NULL,
          |    slot TEXT NOT NULL,
          |    audio_type TEXT NOT NULL,
          |    sort_order INTEGER NOT NULL,
          |    server_version TEXT,
          |    synced_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE reminder_plan_meta (
          |    id INTEGER PRIMARY KEY DEFAULT 1,
          |    plan_id INTEGER,
          |    plan_name TEXT,
          |    server_version TEXT,
          |    last_synced_at TEXT
          |)
          """.trimMargin(), 0)
      // This table and the other synced tables all require synced_at, so every insert must supply
      // it, while most of the remaining columns accept null.
      driver.execute(null, """
          |CREATE TABLE customer (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    customer_no TEXT,
          |    first_name TEXT,
          |    last_name TEXT,
          |    full_name TEXT,
          |    phone TEXT,
          |    email TEXT,
          |    gender TEXT,
          |    dob TEXT,
          |    occupation TEXT,
          |    address TEXT,
          |    city TEXT,
          |    state TEXT,
          |    status TEXT,
          |    image_url TEXT,
          |    calendar_reminder_initiated_at TEXT,
          |    updated_at TEXT,
          |    synced_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE contract (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    contract_no TEXT,
          |    product_name TEXT,
          |    product_model TEXT,
          |    status TEXT,
          |    outstanding_balance_naira TEXT,
          |    total_amount_naira TEXT,
          |    total_paid_naira TEXT,
          |    weekly_amount_naira TEXT,
          |    progress_percent REAL,
          |    paid_count INTEGER,
          |    pending_count INTEGER,
          |    tenure_weeks INTEGER,
          |    next_due_date_short TEXT,
          |    updated_at TEXT,
          |    synced_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Keyed by the text payment_no, with the numeric server_id optional.
      driver.execute(null, """
          |CREATE TABLE payment (
          |    payment_no TEXT NOT NULL PRIMARY KEY,
          |    server_id INTEGER,
          |    amount_naira TEXT,
          |    status TEXT,
          |    method TEXT,
          |    reference TEXT,
          |    created_at TEXT,
          |    verified_at TEXT,
          |    updated_at TEXT,
          |    synced_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // read, action_required and sys_notified each default to 0 when an insert leaves them out.
      driver.execute(null, """
          |CREATE TABLE notification (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    type TEXT,
          |    category TEXT,
          |    title TEXT,
          |    body TEXT,
          |    action_url TEXT,
          |    action_required INTEGER NOT NULL DEFAULT 0,
          |    priority INTEGER,
          |    read INTEGER NOT NULL DEFAULT 0,
          |    read_at TEXT,
          |    created_at TEXT,
          |    updated_at TEXT,
          |    synced_at TEXT NOT NULL,
          |    sys_notified INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // client_id is UNIQUE, so inserting a second row with the same client_id fails with a
      // constraint error. status starts as 'pending' and attempts starts at 0.
      driver.execute(null, """
          |CREATE TABLE outbox (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    client_id TEXT NOT NULL UNIQUE,
          |    method TEXT NOT NULL,
          |    path TEXT NOT NULL,
          |    body_json TEXT,
          |    status TEXT NOT NULL DEFAULT 'pending',
          |    attempts INTEGER NOT NULL DEFAULT 0,
          |    last_error TEXT,
          |    created_at TEXT NOT NULL,
          |    sent_at TEXT,
          |    last_attempt_at TEXT
          |)
          """.trimMargin(), 0)
      // Holds one row per domain string, and its two columns match the Sync_state data class field
      // for field.
      driver.execute(null, """
          |CREATE TABLE sync_state (
          |    domain TEXT NOT NULL PRIMARY KEY,
          |    last_synced_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Unlike in outbox, client_id here is not unique, so several results can be logged under one
      // client_id.
      driver.execute(null, """
          |CREATE TABLE push_log (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    client_id TEXT NOT NULL,
          |    result_json TEXT,
          |    created_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Key/value table that holds one nullable value per key.
      driver.execute(null, """
          |CREATE TABLE meta (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT
          |)
          """.trimMargin(), 0)
      // Amounts appear twice, as INTEGER _kobo columns and TEXT _naira columns. contract_id is
      // required, but no foreign key ties it to the contract table.
      driver.execute(null, """
          |CREATE TABLE schedule (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    contract_id INTEGER NOT NULL,
          |    week_number INTEGER,
          |    due_date TEXT,
          |    due_date_short TEXT,
          |    amount_kobo INTEGER,
          |    amount_naira TEXT,
          |    paid_amount_kobo INTEGER,
          |    paid_amount_naira TEXT,
          |    status TEXT,
          |    paid_at TEXT,
          |    updated_at TEXT,
          |    synced_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Uses the same id DEFAULT 1 layout as reminder_config and reminder_plan_meta.
      driver.execute(null, """
          |CREATE TABLE payment_account (
          |    id INTEGER NOT NULL PRIMARY KEY DEFAULT 1,
          |    account_number TEXT,
          |    account_name TEXT,
          |    bank_name TEXT,
          |    synced_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The statements produce no result that is needed, so create returns the shared Unit result.
      return QueryResult.Unit
    }

    // Executes no SQL and calls none of the callbacks, whatever versions are passed, so an upgrade
    // leaves the existing tables exactly as they were.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

/**
 * Backs VinePlusDatabase.Schema and always returns the single Schema object.
 */
internal val KClass<VinePlusDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = VinePlusDatabaseImpl.Schema

/**
 * Backs VinePlusDatabase(driver), and each call builds a new VinePlusDatabaseImpl with its own
 * query objects over the given driver.
 */
internal fun KClass<VinePlusDatabase>.newInstance(driver: SqlDriver): VinePlusDatabase =
    VinePlusDatabaseImpl(driver)
