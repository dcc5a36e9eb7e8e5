package com.example.shared.db

import android.content.Context
import android.util.Log
import app.cash.sqldelight.db.SqlDriver

object VinePlusDb {

    /**
     * Volatile so the unlocked first read sees either null or a fully built database.
     */
    @Volatile
    private var instance: VinePlusDatabase? = null
    private var driver: SqlDriver? = null

    /**
     * Double-checked locking: the second null check inside synchronized keeps two racing callers
     * from creating two drivers.
     */
    fun get(context: Context): VinePlusDatabase {
        return instance ?: synchronized(this) {
            instance ?: run {
                val driver = DatabaseDriverFactory(context).createDriver()
                // Runs on every first open, before the database object exists. Because of IF NOT
                // EXISTS, a repeat run adds nothing, and these four tables exist even where
                // Schema.create never ran.
                bootstrapAudioReminderTables(driver)
                val db = VinePlusDatabase(driver)
                this.driver = driver
                // Published only after bootstrap and construction, so no caller gets a half-made
                // database.
                instance = db
                db
            }
        }
    }

    /**
     * Creates the audio/reminder tables if they are missing. Each statement
     * uses `CREATE TABLE IF NOT EXISTS`, so it is a no-op when the table is
     * already there; failures are logged and do not stop the other tables.
     */
    private fun bootstrapAudioReminderTables(driver: SqlDriver) {
        try {
            driver.execute(
                identifier = null,
                sql = "CREATE TABLE IF NOT EXISTS audio_pack (language TEXT NOT NULL, type TEXT NOT NULL, file_path TEXT NOT NULL, file_size INTEGER NOT NULL, server_updated_at TEXT NOT NULL, downloaded_at TEXT NOT NULL, PRIMARY KEY (language, type))",
                parameters = 0,
            )
        } catch (e: Throwable) {
            Log.e("VinePlusDb", "bootstrap audio_pack failed", e)
        }
        try {
            driver.execute(
                identifier = null,
                sql = "CREATE TABLE IF NOT EXISTS reminder_config (id INTEGER PRIMARY KEY DEFAULT 1, morning TEXT, evening TEXT, enabled INTEGER NOT NULL DEFAULT 1, last_synced_at TEXT, last_overdue_notify_at TEXT)",
                parameters = 0,
            )
        } catch (e: Throwable) {
            Log.e("VinePlusDb", "bootstrap reminder_config failed", e)
        }
        try {
            driver.execute(
                identifier = null,
                sql = "CREATE TABLE IF NOT EXISTS reminder_plan_step (id INTEGER NOT NULL PRIMARY KEY, plan_id INTEGER NOT NULL, plan_name TEXT, offset_days INTEGER NOT NULL, slot TEXT NOT NULL, audio_type TEXT NOT NULL, sort_order INTEGER NOT NULL, server_version TEXT, synced_at TEXT NOT NULL)",
                parameters = 0,
            )
        } catch (e: Throwable) {
            Log.e("VinePlusDb", "bootstrap reminder_plan_step failed", e)
        }
        try {
            driver.execute(
                identifier = null,
                sql = "CREATE TABLE IF NOT EXISTS reminder_plan_meta (id INTEGER PRIMARY KEY DEFAULT 1, plan_id INTEGER, plan_name TEXT, server_version TEXT, last_synced_at TEXT)",
                parameters = 0,
            )
        } catch (e: Throwable) {
            Log.e("VinePlusDb", "bootstrap reminder_plan_meta failed", e)
        }
    }

    /**
     * Closes the driver and drops the cached instance. The next get() builds a fresh driver and
     * runs the bootstrap again.
     */
    fun reset() {
        synchronized(this) { driver?.close(); driver = null; instance = null }
    }
}
