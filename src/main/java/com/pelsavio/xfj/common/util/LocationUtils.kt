/*
 * getInstance builds one process-wide instance on the application context and calls startListening
 * every time. So a call made after permission is granted starts updates that an earlier call could
 * not. Network and GPS updates land on the main thread in lastLocation. locationInfo prefers that
 * value and otherwise asks the providers for a cached fix.
 */
package com.pelsavio.xfj.common.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * 定位
 * Listens to the network and GPS providers while location permission is granted;
 * locationInfo is the latest fix, or the last known one.
 */
class LocationUtils private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val locationManager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    private var lastLocation: Location? = null
    private var isListening = false

    private val locationListener = LocationListener { location -> lastLocation = location }

    companion object {
        /**
         * Volatile plus the second null check inside synchronized give one instance across
         * threads.
         */
        @Volatile
        private var instance: LocationUtils? = null

        @JvmStatic
        fun getInstance(context: Context): LocationUtils =
            instance ?: synchronized(this) {
                instance ?: LocationUtils(context).also { instance = it }
            }.also { it.startListening() }
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun startListening() {
        val manager = locationManager ?: return
        // isListening blocks duplicate registrations; it becomes true if at least one provider is
        // enabled.
        if (isListening || !hasPermission()) return
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            if (manager.isProviderEnabled(provider)) {
                // At least 60 s and 100 m apart between updates, which are delivered on the main
                // looper.
                manager.requestLocationUpdates(provider, 60 * 1000L, 100f, locationListener, Looper.getMainLooper())
                isListening = true
            }
        }
    }

    /**
     * The latest fix, else the newest last known one; null without permission or a fix.
     */
    val locationInfo: Location?
        @SuppressLint("MissingPermission")
        get() {
            lastLocation?.let { return it }
            val manager = locationManager ?: return null
            if (!hasPermission()) return null
            return manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        }

    fun removeLocationUpdatesListener() {
        // lastLocation is kept, and a later getInstance starts updates again.
        if (isListening) {
            locationManager?.removeUpdates(locationListener)
            isListening = false
        }
    }
}
