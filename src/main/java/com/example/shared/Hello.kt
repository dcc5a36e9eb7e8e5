/*
 * Holds a fixed text message that message returns.
 */
package com.example.shared

class Hello {
    fun message(): String = "KMP works on Android"
}
