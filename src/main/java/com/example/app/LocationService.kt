/*
 * Runs one-shot location fetches as a request-and-poll exchange. fetchLocation starts a
 * high-accuracy fused fetch, and its listeners later write a JSON string into a concurrent map
 * under the caller's request id; getResult reads that entry, or reports pending until one exists.
 * failureResult writes a failure entry under the same kind of id, which MainActivity does when the
 * permission dialog is refused. Callers check hasPermission first, and a SecurityException thrown
 * at fetch time is stored as permission_denied. Entries are never removed, so reading an id twice
 * returns the same JSON.
 */
package com.example.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class LocationService(private val context: Context) {

    /**
     * One client per service instance. MainActivity keeps this instance in locationServiceRef
     * while the permission dialog is open, so a resumed fetch writes into the same results map.
     */
    private val fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    // Pending result storage
    private val results = ConcurrentHashMap<String, String>()

    companion object {
        // MainActivity.onRequestPermissionsResult compares against this code to route the grant
        // back to fetchLocation or failureResult.
        const val REQUEST_CODE_LOCATION = 8001
    }

    // ── System-level location state ─────────────────────────────────────────

    /** True when at least one location provider (GPS or network) is enabled
     *  in the device settings. */
    fun isSystemLocationEnabled(): Boolean {
        // Any failure, including a null or wrong-typed system service failing the cast, reads as
        // disabled.
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (_: Throwable) { false }
    }

    // ── First-run preference ────────────────────────────────────────────────

    private fun prefs() =
        context.getSharedPreferences("loc_prefs", Context.MODE_PRIVATE)

    /** True once markAsked() has been called. */
    fun hasAskedBefore(): Boolean = prefs().getBoolean("asked", false)
    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a
     * hasAskedBefore() call right after already returns true.
     */
    fun markAsked() { prefs().edit().putBoolean("asked", true).apply() }

    // ── Permission helpers ──────────────────────────────────────────────────

    fun hasPermission(): Boolean {
        // Either grant is enough: a coarse-only grant still passes.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
               ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun getResult(requestId: String): String {
        // An id with no entry yet reads as pending, and so does an id that was never started; the
        // two cannot be told apart.
        return results[requestId] ?: "{\"success\":false,\"status\":\"pending\"}"
    }

    // ── Core location fetch ─────────────────────────────────────────────────

    /**
     * Starts an asynchronous location fetch; the result JSON is stored under
     * requestId and can be read with getResult().
     */
    fun fetchLocation(requestId: String) {
        try {
            // No cancellation token is passed. The task can still succeed with a null location,
            // which the success listener handles.
            fusedClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { location ->
                    results[requestId] = if (location != null) {
                        JSONObject().apply {
                            put("success", true)
                            put("status", "ok")
                            put("latitude", location.latitude)
                            put("longitude", location.longitude)
                            put("accuracy", location.accuracy.toDouble())
                            // This is the time the listener ran, with the device offset, not the
                            // fix time carried by the Location.
                            put("captured_at", OffsetDateTime.now().toString())
                        }.toString()
                    } else {
                        "{\"success\":false,\"status\":\"error\",\"message\":\"No location available\"}"
                    }
                }
                .addOnFailureListener { e ->
                    results[requestId] = "{\"success\":false,\"status\":\"error\",\"message\":${JSONObject.quote(e.message ?: "unknown")}}"
                }
        } catch (e: SecurityException) {
            // getCurrentLocation throws synchronously when neither location permission is held, so
            // no listener ever fires for this id.
            results[requestId] = "{\"success\":false,\"status\":\"permission_denied\",\"message\":${JSONObject.quote(e.message ?: "permission")}}"
        }
    }

    fun failureResult(requestId: String, reason: String) {
        // reason is placed between quotes without escaping, so it must be plain text. For example,
        // "permission_denied" gives {"success":false,"status":"permission_denied"}.
        results[requestId] = "{\"success\":false,\"status\":\"$reason\"}"
    }
}
