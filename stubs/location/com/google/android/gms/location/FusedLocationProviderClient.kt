// Stand-in for Google Play services' fused location client, backed by Android's LocationManager:
// the last known fix of the GPS or network provider, else a single update from an enabled one.
// It completes a real play-services Task with the Location, or null when no provider has one.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission")
        }
        val source = TaskCompletionSource<Location?>()
        try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val last = providers.mapNotNull { lm.getLastKnownLocation(it) }.firstOrNull()
            val enabled = providers.firstOrNull { lm.isProviderEnabled(it) }
            when {
                last != null -> source.setResult(last)
                enabled == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> source.setResult(null)
                else -> lm.getCurrentLocation(enabled, null, context.mainExecutor) { source.trySetResult(it) }
            }
        } catch (e: Exception) {
            source.trySetException(e)
        }
        return source.task
    }

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
