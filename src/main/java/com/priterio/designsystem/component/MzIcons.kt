package com.priterio.designsystem.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Mozaído icon set: rounded Material glyphs when selected, outlined ones otherwise.
 * Throws [IllegalArgumentException] for unknown names.
 */
fun priterioIcon(name: String, selected: Boolean = false): ImageVector = when (name) {
    "home" -> if (selected) Icons.Rounded.Home else Icons.Outlined.Home
    "user" -> if (selected) Icons.Rounded.Person else Icons.Outlined.Person
    "gavel" -> if (selected) Icons.Rounded.Gavel else Icons.Outlined.Gavel
    "store" -> if (selected) Icons.Rounded.Storefront else Icons.Outlined.Storefront
    "bookmark" -> if (selected) Icons.Rounded.Bookmark else Icons.Outlined.BookmarkBorder
    else -> throw IllegalArgumentException("Unknown icon: $name")
}

/** Directional glyphs: back is a chevron pointing right, forward one pointing left. */
val priterioBackIcon: ImageVector = Icons.Filled.KeyboardArrowRight
/**
 * Keep this paired with priterioBackIcon. The two are mirrored chevrons, so changing one without
 * the other leaves both arrows pointing the same way.
 */
val priterioForwardIcon: ImageVector = Icons.Filled.KeyboardArrowLeft
