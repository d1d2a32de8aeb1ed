// Stand-in of MapLibre (org.maplibre.android), not the library: MapLibre is a native renderer whose
// MapView throws UnsatisfiedLinkError on the JVM, so the app's build carries this plain replacement
// of only the members NeshanMap.kt calls. The view draws nothing and takes no gestures; the map
// keeps its camera, moves it at once when asked and reports the style as loaded.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap()

    fun interface OnDidFailLoadingMapListener { fun onDidFailLoadingMap(errorMessage: String) }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    /** Nothing is loaded from the network here, so nothing can fail. */
    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {}

    /** Like the real view, the map is handed over later, not inside this call. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }
}

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

class MapLibreMap internal constructor() {
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
        companion object { const val REASON_API_GESTURE = 1 }
    }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }

    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    var cameraPosition: CameraPosition = CameraPosition(null)

    /** No gesture reaches this map, so neither listener is ever called. */
    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {}
    fun addOnMapClickListener(listener: OnMapClickListener) {}

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }

    /** Moves at once, then the camera is idle. */
    fun animateCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target)
        idleListeners.forEach { it.onCameraIdle() }
    }

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        callback.onStyleLoaded(Style())
    }
}

class Style internal constructor() {
    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    /** The style is never fetched, so its address is not kept. */
    class Builder {
        fun fromUri(uri: String) = this
    }
}
