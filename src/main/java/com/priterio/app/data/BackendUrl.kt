package com.priterio.app.data

import java.net.URI

/**
 * The one setting that points the app's hosts at another server: the system property
 * "priterio.backend" (scheme://host[:port]) replaces the scheme and host of [url] and keeps its
 * path and query. Unset or blank, [url] stays as written.
 */
fun backendUrl(url: String): String {
    val base = System.getProperty("priterio.backend")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        ?: return url
    val uri = URI(url)
    return base + uri.rawPath.orEmpty() + (uri.rawQuery?.let { "?$it" } ?: "")
}
