/*
 * Creates the SQLDelight SQLite driver for the VinePlus schema, stored in the vineplus.db file.
 */
package com.example.shared.db

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

class DatabaseDriverFactory(private val context: Context) {
    /**
     * The driver takes the application context, so it holds no reference to a short-lived context.
     */
    fun createDriver(): SqlDriver =
        AndroidSqliteDriver(
            VinePlusDatabase.Schema,
            context.applicationContext,
            "vineplus.db"
        )
}
