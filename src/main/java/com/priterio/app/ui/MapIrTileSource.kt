package com.priterio.app.ui

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * map.ir (Shiveh) tile source. The API key is appended as a query parameter on
 * every tile request.
 */
class MapIrTileSource(private val apiKey: String) : OnlineTileSourceBase(
    "MapIr", 1, 18, 256, ".png",
    arrayOf("https://map.ir/shiveh/xyz/1.0.0/Shiveh:Shiveh@EPSG:3857@png/"),
) {
    /**
     * The base URL passed to the constructor is not read here. The full URL, with the trimmed key,
     * is built from the tile's zoom, x and y.
     */
    override fun getTileURLString(pMapTileIndex: Long): String =
        mapIrTileUrl(
            apiKey,
            MapTileIndex.getZoom(pMapTileIndex),
            MapTileIndex.getX(pMapTileIndex),
            MapTileIndex.getY(pMapTileIndex),
        )
}
