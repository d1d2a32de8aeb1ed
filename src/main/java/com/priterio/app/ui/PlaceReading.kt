package com.priterio.app.ui

/** A place read out of a geocoder answer, null where the answer left a gap. */
data class PlaceReading(
    val province: String? = null,
    val city: String? = null,
    val line: String? = null,
    val postalCode: String? = null,
)

/**
 * Reads the place a marker stands on off one geocoder answer, into the
 * four parts an address is written as.
 */
fun readPlace(
    adminArea: String?,
    locality: String?,
    subAdminArea: String?,
    thoroughfare: String?,
    subThoroughfare: String?,
    addressLine: String?,
    postalCode: String?,
): PlaceReading {
    // Drops the leading "استان" word, and a value that was only that word becomes null.
    val province = adminArea.clean()?.removePrefix("استان")?.trim()?.ifBlank { null }
    // The sub-admin area is used only when locality is missing or blank.
    val city = locality.clean() ?: subAdminArea.clean()
    val line = listOfNotNull(
        listOfNotNull(
            thoroughfare.clean(),
            // A subThoroughfare made only of digits is a house number, not part of the street name.
            subThoroughfare.clean()?.takeUnless { it.all(Char::isDigit) },
        ).joinToString(" ").ifBlank { null },
        subThoroughfare.clean()?.takeIf { it.any(Char::isDigit) }?.let { "پلاک $it" },
    ).joinToString("، ").ifBlank { null }
        // With no street parts, fall back to the formatted address line.
        ?: streetLine(addressLine, province, city)
    // Postal code keeps only digits, so "1234-56789" becomes "123456789".
    return PlaceReading(
        province = province,
        city = city,
        line = line,
        postalCode = postalCode.clean()?.filter(Char::isDigit)?.ifBlank { null },
    )
}

private fun String?.clean(): String? = this?.trim()?.ifBlank { null }

/**
 * The formatted address with the province, city and country names removed.
 */
private fun streetLine(addressLine: String?, province: String?, city: String?): String? {
    val line = addressLine.clean() ?: return null
    // Plain substring removal, so the same names inside a street name are cut too.
    val withoutPlace = listOfNotNull(province, city, "ایران", "Iran", "استان")
        .fold(line) { acc, place -> acc.replace(place, " ") }
    return withoutPlace.replace("،", " ").replace(",", " ")
        .replace(Regex("""\s+"""), " ").trim()
        // A line without any letter is only leftover punctuation or numbers.
        .takeIf { it.any(Char::isLetter) }
}
