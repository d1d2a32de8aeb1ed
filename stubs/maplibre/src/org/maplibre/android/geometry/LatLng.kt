// Stand-in of MapLibre (org.maplibre.android), not the library: MapLibre is a native renderer that
// cannot load on the JVM, so the app's build carries this plain replacement of only the members
// NeshanMap.kt calls.
package org.maplibre.android.geometry

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class LatLng(val latitude: Double, val longitude: Double) {
    /** Great-circle distance in metres, on the sphere MapLibre uses. */
    fun distanceTo(other: LatLng): Double {
        val lat1 = Math.toRadians(latitude)
        val lat2 = Math.toRadians(other.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(other.longitude - longitude)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6378137.0 * asin(sqrt(a))
    }
}
