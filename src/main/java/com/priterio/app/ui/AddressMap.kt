package com.priterio.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.generated.PriterioTokens
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Locale
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay

private const val TehranLatitude = 35.6892
private const val TehranLongitude = 51.389

/**
 * A map pinned to the centre: the visitor moves the map to place the marker on
 * their address, and the place read from that point is reported through `onPlace`.
 * Tehran is the default centre; the device location is requested when `autoLocate`
 * is set or when the current-location button is tapped.
 *
 * The map engine comes from the map config: Neshan or map.ir when a key is given,
 * otherwise OpenStreetMap.
 */
@Composable
fun LocationAddressPicker(autoLocate: Boolean, onPlace: (PlaceReading) -> Unit) {
    val context = LocalContext.current
    val repository = LocalRepository.current
    // The effects and map listeners outlive a single composition; reading through this state makes
    // them call the latest onPlace, not the one from the first composition.
    val onPlaceNow = rememberUpdatedState(onPlace)

    // The chosen map engine and its keys; null until the map config is read.
    var engine by remember { mutableStateOf<String?>(null) }
    var neshanKey by remember { mutableStateOf<String?>(null) }
    var mapirKey by remember { mutableStateOf<String?>(null) }

    var latitude by remember { mutableDoubleStateOf(TehranLatitude) }
    var longitude by remember { mutableDoubleStateOf(TehranLongitude) }
    var followDevice by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // One place asks for the device location, whatever the map engine.
    val locate: () -> Unit = {
        requestDeviceLocation(context) { location ->
            if (location == null) {
                message = "موقعیت پیدا نشد. نقشه را جابه‌جا کنید."
            } else {
                latitude = location.latitude
                longitude = location.longitude
                // Setting this starts reverse geocoding at the located point and moves the map
                // there.
                followDevice = true
            }
        }
    }

    // Either fine or coarse location is enough to locate the device.
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) {
            locate()
        } else {
            message = "برای خواندن شهر و استان، دسترسی موقعیت لازم است."
        }
    }

    // Ask for the device location on start only when autoLocate is set.
    LaunchedEffect(autoLocate) {
        // When autoLocate is false, no permission prompt appears until the button is tapped.
        if (!autoLocate) return@LaunchedEffect
        if (hasLocationPermission(context)) locate() else permissions.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        )
    }

    // Decide the engine from the map config: a provider that needs a key and has none
    // falls back to OpenStreetMap.
    LaunchedEffect(Unit) {
        // A failed config read is treated like no config and falls through to OpenStreetMap.
        val config = runCatching { repository.mapConfig() }.getOrNull()
        // A key of only spaces trims to empty, so that provider also falls back to OpenStreetMap.
        val key = config?.apiKey?.trim().orEmpty()
        when (config?.provider) {
            "neshan" -> if (key.isNotEmpty()) {
                neshanKey = key
                engine = "neshan"
            } else {
                engine = "osm"
            }
            "mapir" -> if (key.isNotEmpty()) {
                mapirKey = key
                engine = "mapir"
            } else {
                engine = "osm"
            }
            else -> engine = "osm"
        }
    }

    // Debounced reverse geocode of the marker's point; Android's geocoder is the fallback
    // when the engine has no key or reads nothing.
    LaunchedEffect(latitude, longitude, followDevice, engine, neshanKey, mapirKey) {
        // Nothing is read until the device is located or the map is moved, so the default Tehran
        // centre is never reported as a place.
        if (!followDevice || engine == null) return@LaunchedEffect
        // The effect restarts on every key change and cancels this delay, so only a point held
        // still for 700 ms is read; a drag yields one lookup, not one per frame.
        delay(700)
        val read = when (engine) {
            "neshan" -> neshanKey?.takeIf { it.isNotBlank() }?.let { try { neshanReverse(it, latitude, longitude) } catch (_: IOException) { null } }
                ?: reverseGeocode(context, latitude, longitude)
            "mapir" -> mapirKey?.takeIf { it.isNotBlank() }?.let { try { mapIrReverse(it, latitude, longitude) } catch (_: IOException) { null } }
                ?: reverseGeocode(context, latitude, longitude)
            else -> reverseGeocode(context, latitude, longitude)
        }
        when {
            read == null -> message = "از این نقطه شهر و استان خوانده نشد."
            // A reading with province, city and line all null counts as nothing read, the same as
            // null.
            read.province != null || read.city != null || read.line != null -> {
                // A successful reading clears any earlier error message.
                message = ""
                onPlaceNow.value(read)
            }
            else -> message = "از این نقطه شهر و استان خوانده نشد."
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(16.dp)),
    ) {
        // Moving the map or tapping it turns on reverse geocoding via followDevice.
        val moved = { lat: Double, lng: Double ->
            latitude = lat
            longitude = lng
            followDevice = true
        }
        when (engine) {
            "neshan" -> neshanKey?.let { key ->
                NeshanAddressMap(key, latitude, longitude, moved, { neshanKey = null; engine = "osm" }, Modifier.fillMaxSize())
            }
            "mapir" -> mapirKey?.let { key ->
                AddressMap(latitude, longitude, moved, Modifier.fillMaxSize(), mapIrKey = key)
            }
            "osm" -> AddressMap(latitude, longitude, moved, Modifier.fillMaxSize())
            // The engine is not decided yet.
            else -> Text(
                "در حال بارگذاری نقشه...",
                modifier = Modifier.align(Alignment.Center),
                color = LocalPriterioColors.current.muted,
                fontSize = 13.sp,
            )
        }

        // The marker sits over the centre; the map slides under it.
        Icon(
            Icons.Filled.LocationOn,
            contentDescription = "نقطه روی نقشه",
            modifier = Modifier
                .align(Alignment.Center)
                .size(44.dp)
                .offset(y = (-22).dp),
            tint = PriterioTokens.color.brand,
        )

        Text(
            "موقعیت فعلی",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Paper)
                .clickable {
                    if (hasLocationPermission(context)) locate() else permissions.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    )
                }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = Ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    // Attribution for the map in use.
    val attribution = when (engine) {
        "neshan" -> "© نشان"
        "mapir" -> "© map.ir"
        else -> "© OpenStreetMap"
    }
    Text(
        attribution,
        modifier = Modifier.padding(top = 4.dp),
        color = LocalPriterioColors.current.faint,
        fontSize = 11.sp,
    )

    if (message.isNotBlank()) {
        Text(message, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** An osmdroid map that reports its centre through `onMoved` when the user moves it. */
@SuppressLint("ClickableViewAccessibility")
@Composable
private fun AddressMap(
    latitude: Double,
    longitude: Double,
    onMoved: (latitude: Double, longitude: Double) -> Unit,
    modifier: Modifier = Modifier,
    /** When set, the tiles come from map.ir instead; otherwise OpenStreetMap. */
    mapIrKey: String? = null,
) {
    val context = LocalContext.current
    val onMovedNow = rememberUpdatedState(onMoved)
    // A new MapView is built only when the map.ir key changes. DisposableEffect(map) then pauses
    // and detaches the old one.
    val map = remember(mapIrKey) {
        // The osmdroid configuration must be set before the MapView is constructed.
        prepareMap(context)
        MapView(context).apply {
            setTileSource(if (!mapIrKey.isNullOrBlank()) MapIrTileSource(mapIrKey) else TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // The map starts at zoom level 16, centred on the given point.
            controller.setZoom(16.0)
            controller.setCenter(GeoPoint(latitude, longitude))

            // This stays false until the first touch and is never reset, so programmatic moves
            // before any touch go unreported. After that, animated moves from update are reported
            // too.
            var draggedByUser = false

            // A tap relocates the centre, and with it the address; the pin stays put.
            overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                override fun singleTapConfirmedHelper(point: GeoPoint): Boolean {
                    controller.setCenter(point)
                    onMovedNow.value(point.latitude, point.longitude)
                    return true
                }
                // Long presses are not consumed and pass on to other overlays.
                override fun longPressHelper(point: GeoPoint): Boolean = false
            }))

            // Scrolls are reported only once the user has touched the map; zooms are not reported.
            addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?): Boolean {
                    // Scrolls from code before the first touch are consumed but not reported.
                    if (!draggedByUser) return true
                    val centre = mapCenter
                    onMovedNow.value(centre.latitude, centre.longitude)
                    return true
                }
                // Zoom events are not consumed; a zoom keeps the same centre, so there is nothing
                // to report.
                override fun onZoom(event: ZoomEvent?): Boolean = false
            })

            // A touch marks the map as moved by the user, and keeps the parent from
            // taking the gesture while the finger is down or moving.
            setOnTouchListener { mapView, motion ->
                if (motion.actionMasked == MotionEvent.ACTION_DOWN) draggedByUser = true
                // The parent may intercept again only on up or cancel, so an enclosing scroll
                // resumes after the gesture.
                if (motion.actionMasked == MotionEvent.ACTION_DOWN ||
                    motion.actionMasked == MotionEvent.ACTION_MOVE
                ) mapView.parent?.requestDisallowInterceptTouchEvent(true)
                else mapView.parent?.requestDisallowInterceptTouchEvent(false)
                // Returning false leaves the touch to the MapView's own pan and zoom handling.
                false
            }
        }
    }

    // Resume the map while it is shown; pause and detach it when it leaves.
    DisposableEffect(map) {
        map.onResume()
        onDispose {
            map.onPause()
            map.onDetach()
        }
    }

    AndroidView(
        factory = { map },
        modifier = modifier,
        update = {
            val centre = GeoPoint(it.mapCenter.latitude, it.mapCenter.longitude)
            val here = GeoPoint(latitude, longitude)
            // Move only for a real change; the reporting loop must not chase itself.
            if (centre.distanceToAsDouble(here) > 8.0) it.controller.animateTo(here)
        },
    )
}

/** Sets osmdroid's user agent and cache paths before a map is created. */
private fun prepareMap(context: Context) {
    Configuration.getInstance().apply {
        userAgentValue = context.packageName
        osmdroidBasePath = context.cacheDir
        osmdroidTileCache = File(context.cacheDir, "tiles")
    }
}

private fun hasLocationPermission(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Asks for one location fix from GPS or else the network provider. Null when no
 * provider is enabled, the permission is missing or no position is found.
 */
@SuppressLint("MissingPermission")
private fun requestDeviceLocation(context: Context, onResult: (Location?) -> Unit) {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val provider = when {
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        else -> null
    }
    // When no provider is enabled or permission is missing, the caller gets null at once and no
    // request is made.
    if (provider == null || !hasLocationPermission(context)) return onResult(null)

    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The current fix may come back null; the last known fix, GPS first and then network,
            // is tried before reporting null.
            manager.getCurrentLocation(provider, null, context.mainExecutor) { onResult(it ?: lastKnown(manager)) }
        } else {
            // Below Android R there is no last-known fallback; the single update is delivered on
            // the main looper.
            manager.requestSingleUpdate(provider, { onResult(it) }, Looper.getMainLooper())
        }
    } catch (_: SecurityException) {
        // The permission can be revoked between the check above and this call.
        onResult(null)
    }
}

@SuppressLint("MissingPermission")
private fun lastKnown(manager: LocationManager): Location? =
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull {
            try {
                manager.getLastKnownLocation(it)
            } catch (_: SecurityException) {
                null
            }
        }

/**
 * Android's reverse geocode of a point. Null where no geocoder is present or no
 * address is found.
 */
private suspend fun reverseGeocode(context: Context, latitude: Double, longitude: Double): PlaceReading? {
    if (!Geocoder.isPresent()) return null
    // Results are asked for in Persian for Iran.
    val geocoder = Geocoder(context, Locale("fa", "IR"))
    val addresses = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the result arrives through a listener, which is wrapped here so the
            // call can suspend.
            suspendCancellableCoroutine<List<Address>> { continuation ->
                geocoder.getFromLocation(latitude, longitude, 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) = continuation.resume(addresses)
                    // An error (no network, say) reads as no address.
                    override fun onError(errorMessage: String?) = continuation.resume(emptyList())
                })
            }
        } else {
            // The blocking lookup before Android 13 runs on the IO dispatcher, not the main
            // thread; its I/O failure reads as no address.
            try {
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(latitude, longitude, 1).orEmpty()
            } catch (_: IOException) {
                emptyList()
            }
        }
    }
    // An empty result list gives null, the same as no geocoder.
    val address = addresses.firstOrNull() ?: return null
    return readPlace(
        address.adminArea,
        address.locality,
        address.subAdminArea,
        address.thoroughfare,
        address.subThoroughfare,
        // Only the first address line is read.
        if (address.maxAddressLineIndex >= 0) address.getAddressLine(0) else null,
        address.postalCode,
    )
}
