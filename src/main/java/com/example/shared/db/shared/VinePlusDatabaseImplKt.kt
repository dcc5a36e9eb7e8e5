@file:JvmName("VinePlusDatabaseImplKt")

package com.example.shared.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.example.shared.db.VinePlusDatabase
import kotlin.reflect.KClass

/**
 * Lets the public companion reach the internal implementation without exposing
 * VinePlusDatabaseImpl.
 */
internal val KClass<VinePlusDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = VinePlusDatabaseImpl.Schema

/**
 * Returns a new VinePlusDatabaseImpl on every call.
 */
internal fun KClass<VinePlusDatabase>.newInstance(driver: SqlDriver): VinePlusDatabase =
    VinePlusDatabaseImpl(driver)
