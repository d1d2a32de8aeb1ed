// Stand-in of MapLibre (org.maplibre.android), not the library: MapLibre is a native renderer that
// cannot load on the JVM, so the app's build carries this plain replacement of only the members
// NeshanMap.kt calls.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(@JvmField val target: LatLng?) {
    class Builder {
        private var target: LatLng? = null
        fun target(target: LatLng?) = apply { this.target = target }
        /** Nothing is drawn, so the zoom is not kept. */
        fun zoom(zoom: Double) = this
        fun build() = CameraPosition(target)
    }
}

/** A camera move: here only a new centre. */
class CameraUpdate internal constructor(val target: LatLng)

object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng): CameraUpdate = CameraUpdate(latLng)
}
