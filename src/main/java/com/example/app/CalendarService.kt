package com.example.app

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Needs both READ_CALENDAR and WRITE_CALENDAR. Results go back to the caller as JSON strings
 * rather than exceptions.
 */
class CalendarService(private val context: Context) {

    companion object {
        /**
         * MainActivity.onRequestPermissionsResult matches this code and fires the
         * 'vp-calendar-permission' event to the page.
         */
        const val PERMISSION_REQUEST = 8010
        private val PERMISSIONS = arrayOf(
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
        )
    }

    fun hasPermissions(): Boolean {
        val readOk = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
        val writeOk = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
        return readOk && writeOk
    }

    fun requestPermissions(activity: Activity) {
        activity.requestPermissions(PERMISSIONS, PERMISSION_REQUEST)
    }

    /**
     * Add calendar events for each scheduled payment date.
     * @param schedulesJson JSON array of { due_date: "YYYY-MM-DD", amount: "x", contract: "y", product: "z" }
     * @return JSON { "success": true, "added": N }
     */
    fun addPaymentReminders(schedulesJson: String): String {
        // Returning early keeps insert() from throwing SecurityException partway through.
        if (!hasPermissions()) {
            return "{\"success\":false,\"message\":\"Calendar permission not granted\"}"
        }

        try {
            val arr = JSONArray(schedulesJson)
            val resolver = context.contentResolver
            val tz = TimeZone.getDefault().id
            var added = 0
            // The primary calendar when the user can write to it, else the first visible one they
            // can write to. A device with none gets a failure instead of inserts that go nowhere.
            val calendarId = resolver.query(
                CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
                "${CalendarContract.Calendars.VISIBLE} = ? AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
                arrayOf("1", CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
                "${CalendarContract.Calendars.IS_PRIMARY} DESC",
            )?.use { if (it.moveToFirst()) it.getLong(0) else null }
                ?: return "{\"success\":false,\"message\":\"No writable calendar\"}"

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val dueDate = obj.optString("due_date", "")
                val amount = obj.optString("amount", "")
                val contract = obj.optString("contract", "")
                val product = obj.optString("product", "VinePlus")

                // Entries with a blank due_date, or one without three dash-separated parts, are
                // skipped and not counted in "added".
                if (dueDate.isBlank()) continue

                // Parse date "YYYY-MM-DD" → set to 9:00 AM local time
                val parts = dueDate.split("-")
                if (parts.size != 3) continue
                // A non-numeric part throws NumberFormatException. The outer catch then returns
                // success false, even when earlier events were already inserted.
                val year = parts[0].toInt()
                // Calendar months are zero-based, so a month part of "03" becomes 2.
                val month = parts[1].toInt() - 1
                val day = parts[2].toInt()

                val cal = Calendar.getInstance()
                // The default Calendar is lenient, so an out-of-range day rolls into the next
                // month instead of failing.
                cal.set(year, month, day, 9, 0, 0)
                cal.set(Calendar.MILLISECOND, 0)
                val startMillis = cal.timeInMillis
                // 30 * 60 * 1000 = 1,800,000 ms. The L suffix makes the arithmetic Long.
                val endMillis = startMillis + 30 * 60 * 1000L  // 30-minute event

                val values = ContentValues().apply {
                    put(CalendarContract.Events.DTSTART, startMillis)
                    put(CalendarContract.Events.DTEND, endMillis)
                    put(CalendarContract.Events.TITLE, "VinePlus payment: ₦$amount")
                    put(CalendarContract.Events.DESCRIPTION, "Contract $contract — $product")
                    put(CalendarContract.Events.CALENDAR_ID, calendarId)
                    put(CalendarContract.Events.EVENT_TIMEZONE, tz)
                }

                // A failed insert skips only that event. An insert that returns null is not
                // counted.
                try {
                    if (resolver.insert(CalendarContract.Events.CONTENT_URI, values) != null) added++
                } catch (_: Throwable) {}
            }

            return "{\"success\":true,\"added\":$added}"
        } catch (t: Throwable) {
            // Double quotes become single quotes, and quote() escapes the rest, so the message
            // stays one JSON string.
            return "{\"success\":false,\"message\":${JSONObject.quote(t.message?.replace("\"", "'") ?: "unknown")}}"
        }
    }
}
