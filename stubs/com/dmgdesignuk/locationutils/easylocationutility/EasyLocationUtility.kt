// A small working replacement, on the platform's LocationManager, for the location utility library
// that no registry serves.
package com.dmgdesignuk.locationutils.easylocationutility

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

interface LocationRequestCallback {
    fun onLocationResult(loc: Location)
    fun onFailedRequest(result: String)
}

@SuppressLint("MissingPermission")
class EasyLocationUtility(private val activity: Activity) {

    private val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    private var waiting: LocationRequestCallback? = null
    private val listener = LocationListener { location ->
        stopLocationUpdates()
        waiting?.onLocationResult(location)
        waiting = null
    }

    fun permissionIsGranted(): Boolean = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun requestPermission(requestCode: Int) = ActivityCompat.requestPermissions(activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), requestCode)

    /**
     * Gives the most accurate last known fix of an enabled provider, else waits for the next one;
     * fails when no provider is enabled or permission is missing.
     */
    fun getSmartLocation(callback: LocationRequestCallback) {
        val enabled = providers.filter { manager.isProviderEnabled(it) }
        if (!permissionIsGranted() || enabled.isEmpty()) {
            callback.onFailedRequest("No location provider is available")
            return
        }
        val best = enabled.mapNotNull { manager.getLastKnownLocation(it) }.minByOrNull { it.accuracy }
        if (best != null) {
            callback.onLocationResult(best)
        } else {
            waiting = callback
            resumeLocationUpdates()
        }
    }

    fun stopLocationUpdates(): Unit = manager.removeUpdates(listener)

    /** Listens again while a request still waits for a fix. */
    fun resumeLocationUpdates() {
        if (waiting == null || !permissionIsGranted()) return
        providers.filter { manager.isProviderEnabled(it) }.forEach {
            manager.requestLocationUpdates(it, 0L, 0f, listener, activity.mainLooper)
        }
    }
}
