package com.priterio.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import com.priterio.app.data.backendUrl
import okhttp3.OkHttpClient
import okhttp3.Request

private val mapIrHttp = OkHttpClient()

/**
 * Unknown response fields are skipped so extra keys don't make decoding fail and return null.
 */
private val mapIrJson = Json { ignoreUnknownKeys = true }

/**
 * Minimal subset of the map.ir reverse-geocoding response. Any combination of
 * these fields may be present depending on the point, so everything is optional
 * and the consumer joins whatever is present, preferring the most specific.
 */
@Serializable
private data class MapIrReverseBody(
    val province: String? = null,
    val city: String? = null,
    val neighbourhood: String? = null,
    val primary: String? = null,
    val address_compact: String? = null,
)

/** Builds a Shiveh XYZ tile URL for osmdroid. */
fun mapIrTileUrl(apiKey: String, zoom: Int, x: Int, y: Int): String =
    "https://map.ir/shiveh/xyz/1.0.0/Shiveh:Shiveh@EPSG:3857@png/$zoom/$x/$y.png?x-api-key=" +
            apiKey.trim()

/**
 * Reads a map.ir reverse-geocode body into one human-readable place. Returns null
 * if the body can't be parsed or holds no usable text.
 */
fun readMapIrReverse(raw: String): PlaceReading? {
    /**
     * Malformed JSON gives null instead of throwing.
     */
    val body = runCatching { mapIrJson.decodeFromString<MapIrReverseBody>(raw) }
        .getOrNull() ?: return null
    val province = body.province?.trim()?.takeIf(String::isNotEmpty)
    val city = body.city?.trim()?.takeIf(String::isNotEmpty)
    /**
     * Neighbourhood and primary are joined with the Persian comma, so "A" and "B" give "A، B".
     * address_compact is read only when both are missing, and distinct keeps one copy when they
     * match.
     */
    val address = listOfNotNull(
        body.neighbourhood?.trim()?.takeIf(String::isNotEmpty),
        body.primary?.trim()?.takeIf(String::isNotEmpty),
    ).ifEmpty { listOfNotNull(body.address_compact?.trim()?.takeIf(String::isNotEmpty)) }
        .distinct()
        .joinToString("، ")
        .ifBlank { null }
    if (province == null && city == null && address == null) return null
    return PlaceReading(province = province, city = city, line = address)
}

/**
 * Reverse-geocodes a coordinate to a human-readable Persian place via map.ir.
 * Returns null when the response is unsuccessful, has no body, or holds no
 * usable place.
 */
suspend fun mapIrReverse(apiKey: String, latitude: Double, longitude: Double): PlaceReading? =
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(backendUrl("https://map.ir/reverse?lat=$latitude&lon=$longitude"))
            .header("x-api-key", apiKey)
            .get()
            .build()
        // use closes the response on every path. execute blocks, hence the IO dispatcher, and its
        // I/O exceptions are not caught here.
        mapIrHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            readMapIrReverse(response.body?.string() ?: return@use null)
        }
    }
