package com.example.app

import android.app.Activity

/**
 * Tracks the currently visible Activity.
 */
object CurrentActivityHolder {
    @Volatile var current: Activity? = null
}
