// Stand-in for Google Play services' location entry point: only the members this app calls. The
// real client forwards to Play services on the device, which is not here; this one hands out a
// client backed by Android's own LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}
