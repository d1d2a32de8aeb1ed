// Stand-in of MapLibre (org.maplibre.android), not the library: MapLibre is a native renderer whose
// MapLibre.getInstance and MapView throw UnsatisfiedLinkError on the JVM, so the app's build carries
// this plain replacement of only the members NeshanMap.kt calls. It draws nothing.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        /** The real call loads the native library and keeps the key; here there is nothing to load. */
        fun getInstance(context: Context, apiKey: String?, tileServer: WellKnownTileServer): MapLibre = instance
    }
}

enum class WellKnownTileServer { MapLibre }
