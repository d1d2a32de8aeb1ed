/*
 * Shows a touchable map for picking an address and turns coordinates into a place reading.
 * NeshanAddressMap builds one MapView per API key. It reports camera stops that follow a user
 * gesture or tap through onMoved, calls onUnavailable if map loading fails before the style has
 * finished, and recenters when the caller's coordinates change. The view is started when it enters
 * composition and destroyed when it leaves. neshanReverse queries a reverse-geocoding endpoint off
 * the main thread and builds a PlaceReading from the response fields, or returns null.
 */
package com.priterio.app.ui

import android.view.MotionEvent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import com.priterio.app.data.backendUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.maplibre.android.MapLibre
import org.maplibre.android.WellKnownTileServer
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * One client and one lenient parser are shared by every reverse lookup, so response fields this
 * code does not model are ignored.
 */
private val neshanHttp = OkHttpClient()
private val neshanJson = Json { ignoreUnknownKeys = true }
private const val NeshanStyle = "https://static.neshan.org/sdk/maplibre/styles/light.json"

@Composable
fun NeshanAddressMap(
    apiKey: String,
    latitude: Double,
    longitude: Double,
    onMoved: (Double, Double) -> Unit,
    onUnavailable: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Listeners are registered only once, when the view is built, so they read these holders to
    // reach the newest lambdas without rebuilding the map.
    val currentMoved = rememberUpdatedState(onMoved)
    val currentUnavailable = rememberUpdatedState(onUnavailable)
    // Stays null until getMapAsync delivers the map, and until then the update block does nothing.
    val mapLibre = remember { mutableStateOf<MapLibreMap?>(null) }
    val view = remember(apiKey) {
        MapLibre.getInstance(context.applicationContext, apiKey, WellKnownTileServer.MapLibre)
        // Becomes true only when the style finishes loading, so a load failure after that point is
        // not reported as unavailable.
        val loaded = AtomicBoolean(false)
        MapView(context).also { mapView ->
            mapView.onCreate(null)
            mapView.addOnDidFailLoadingMapListener {
                if (!loaded.get()) currentUnavailable.value()
            }
            // Keep the parent from intercepting drags while the map is being touched.
            mapView.setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                    else -> view.parent?.requestDisallowInterceptTouchEvent(false)
                }
                // Returning false still lets the map handle the gesture itself.
                false
            }
            mapView.getMapAsync { map ->
                var movedByUser = false
                // The starting camera uses the coordinates captured when the view was built; later
                // coordinates reach the map through the update block.
                map.cameraPosition = CameraPosition.Builder()
                    .target(LatLng(latitude, longitude))
                    .zoom(15.0)
                    .build()
                // Until a gesture or tap sets the flag, idle events from the initial placement or
                // from update animations are ignored.
                map.addOnCameraMoveStartedListener { reason ->
                    if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) movedByUser = true
                }
                map.addOnCameraIdleListener {
                    if (!movedByUser) return@addOnCameraIdleListener
                    val center = map.cameraPosition.target ?: return@addOnCameraIdleListener
                    currentMoved.value(center.latitude, center.longitude)
                }
                map.addOnMapClickListener { point ->
                    movedByUser = true
                    // The idle event after this animation reports the tapped point through
                    // onMoved.
                    map.animateCamera(CameraUpdateFactory.newLatLng(point))
                    true
                }
                map.setStyle(Style.Builder().fromUri(NeshanStyle)) {
                    loaded.set(true)
                }
                // Writing this state triggers recomposition, so update runs once the map exists.
                mapLibre.value = map
            }
        }
    }

    // Keyed by view, so a new API key gives the new view its own lifecycle and the old view is
    // destroyed.
    DisposableEffect(view) {
        view.onStart()
        view.onResume()
        onDispose {
            view.onPause()
            view.onStop()
            view.onDestroy()
        }
    }

    AndroidView(
        factory = { view },
        modifier = modifier,
        update = {
            val map = mapLibre.value ?: return@AndroidView
            val current = map.cameraPosition.target
            val requested = LatLng(latitude, longitude)
            // Only follow moves of more than 8 metres.
            if (current == null || current.distanceTo(requested) > 8.0) {
                // When onMoved writes the map centre back as latitude and longitude, the distance
                // is about 0 and nothing animates, but a shift of 0.001° latitude (about 111 m)
                // recenters the map.
                map.animateCamera(CameraUpdateFactory.newLatLng(requested))
            }
        },
    )
}

/**
 * Returns null on an HTTP error, on a missing body, or when province, city and line all end up
 * empty.
 */
suspend fun neshanReverse(apiKey: String, latitude: Double, longitude: Double): PlaceReading? =
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(backendUrl("https://api.neshan.org/v5/reverse?lat=$latitude&lng=$longitude"))
            .header("Api-Key", apiKey)
            .get()
            .build()
        neshanHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext null
            val body = response.body?.string() ?: return@withContext null
            // Malformed JSON makes this throw, and the exception reaches the caller.
            val parsed = neshanJson.decodeFromString<NeshanReverseBody>(body)
            // Strips a leading "استان" (province) label, so "استان تهران" becomes "تهران".
            val state = parsed.state
                ?.removePrefix("استان")
                ?.trim()
                ?.takeIf(String::isNotBlank)
            val city = parsed.city?.trim()?.takeIf(String::isNotBlank)
            // Equal neighbourhood and route values appear once. If both are blank,
            // formatted_address is used instead.
            val address = listOfNotNull(
                parsed.neighbourhood?.trim()?.takeIf(String::isNotBlank),
                parsed.route_name?.trim()?.takeIf(String::isNotBlank),
            ).distinct().joinToString("، ").takeIf(String::isNotBlank)
                ?: parsed.formatted_address?.trim()?.takeIf(String::isNotBlank)
            if (state == null && city == null && address == null) null
            else PlaceReading(province = state, city = city, line = address)
        }
    }
