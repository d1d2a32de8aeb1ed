/*
 * Splits a JSON array of key/value objects into readable text attributes and stored document
 * references. Both public functions filter elements the same way and share one document test, so
 * each object appears in at most one list.
 */
package com.priterio.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

fun displayAttributes(raw: JsonElement): List<ProductAttribute> =
    attributeObjects(raw).mapNotNull { item ->
        if (isDocument(item)) return@mapNotNull null
        val label = text(item, "key")
        val value = item["value"] as? JsonPrimitive ?: return@mapNotNull null
        // Booleans are dropped, while numbers keep their text form, e.g. 12 becomes "12".
        if (label.isEmpty() || value is JsonNull || value.booleanOrNull != null) return@mapNotNull null
        value.contentOrNull?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { ProductAttribute(label, it) }
    }

fun productDocuments(raw: JsonElement): List<ProductDocument> =
    attributeObjects(raw).mapNotNull { item ->
        if (!isDocument(item)) return@mapNotNull null
        val title = text(item, "key")
        val key = text(item, "value")
        // File-kind entries whose value lacks the documents/ prefix land in neither list.
        if (title.isEmpty() || !key.startsWith("documents/")) null
        else ProductDocument(title, key)
    }

/**
 * Non-array input yields an empty list, and non-object elements are skipped.
 */
private fun attributeObjects(raw: JsonElement): List<JsonObject> =
    (raw as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

private fun text(item: JsonObject, field: String): String =
    (item[field] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

private fun isDocument(item: JsonObject): Boolean =
    text(item, "kind") == "file" || text(item, "value").startsWith("documents/")
