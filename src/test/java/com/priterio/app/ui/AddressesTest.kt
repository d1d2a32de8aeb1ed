/*
 * Tests saved addresses, the address form's map and address picking. The first test adds, edits
 * and deletes an address through MainActivity, checking each step against the repository. The map
 * test grants location and feeds fixes into the shadow LocationManager. It switches StandIn's map
 * provider over HTTP and checks that map.ir, Neshan and the ShirazGeocoder shadow each fill the
 * form. The last test hosts AddressPickRoute in a bare NavHost and checks that the chosen id
 * reaches the caller's saved state.
 */
package com.priterio.app.ui

import android.Manifest
import android.app.Application
import android.location.Address as GeoAddress
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.MainActivity
import com.priterio.app.StandIn
import com.priterio.app.TestSession
import com.priterio.app.data.AddressBody
import com.priterio.designsystem.PriterioTheme
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/** Saved addresses, the address form with its map, and picking an address for the checkout. */
@RunWith(AndroidJUnit4::class)
class AddressesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val repo get() = TestSession.repo()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Unlike AccountTest, matching here is by substring, so the first node containing the text is
     * clicked.
     */
    private fun click(text: String) {
        waitForText(text)
        rule.onAllNodesWithText(text, substring = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Indexes every node that accepts text, in the screen's order.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /** The form's fields in order: first name, last name, mobile, province, city, line, postal code. */
    private fun fill(vararg values: String) = values.forEachIndexed { i, v -> field(i).performScrollTo().performTextReplacement(v) }

    private fun openNewAddress() {
        click("حساب من"); click("نشانی‌ها"); click("افزودن نشانی تازه")
        waitForText("ذخیره نشانی")
    }

    /** The stand-in's map setting (its one control). */
    private fun setMap(provider: String, key: String = "") {
        // StandIn.start returns the already running server's URL, so here it only supplies the
        // base address.
        val c = URL(StandIn.start() + "/stand-in/map").openConnection() as HttpURLConnection
        c.requestMethod = "PUT"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        // The body is hand-built JSON, and any status other than 200 fails the test.
        c.outputStream.use { it.write("""{"provider":"$provider","apiKey":"$key"}""".toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    @Test
    fun addressesAreAddedEditedAndDeleted() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("حساب من"); click("نشانی‌ها")
            waitForText("هنوز نشانی‌ای ثبت نکرده‌اید")
            click("افزودن نشانی تازه")
            // The postal code has nine digits, so the first save is refused and the typed values
            // must stay in the form.
            fill("مریم", "احمدی", "09121112233", "تهران", "تهران", "خیابان ولیعصر، پلاک ۵", "123456789")
            // The server's reason shows under the form, which keeps what was typed.
            click("ذخیره نشانی")
            waitForText("کد پستی باید ۱۰ رقم باشد")
            // Only the postal code field, index 6, is corrected before saving again.
            field(6).performTextReplacement("1234567890")
            click("ذخیره نشانی")
            // A saved form goes home.
            waitForText("حساب من")
            val added = runBlocking { repo.addresses() }.single()
            // The Persian digit typed in the line is stored as a Latin 5.
            assertEquals("خیابان ولیعصر، پلاک 5", added.line)
            // The only address is made the default.
            assertTrue(added.isDefault)

            click("حساب من"); click("نشانی‌ها")
            waitForText("مریم احمدی")
            // single() fails unless exactly one row is marked as the default.
            rule.onAllNodesWithText("پیش‌فرض").fetchSemanticsNodes().single()
            click("ویرایش")
            // Waits until the form shows the saved line, so the edit goes into the loaded form.
            rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("خیابان ولیعصر، پلاک 5")).fetchSemanticsNodes().isNotEmpty() }
            // Index 4 is the city field.
            field(4).performTextReplacement("شمیران")
            click("ذخیره نشانی")
            waitForText("حساب من")
            assertEquals("شمیران", runBlocking { repo.addresses() }.single().city)

            // After the delete, the list must be empty both on screen and on the server.
            click("حساب من"); click("نشانی‌ها"); click("حذف")
            waitForText("هنوز نشانی‌ای ثبت نکرده‌اید")
            assertTrue(runBlocking { repo.addresses() }.isEmpty())
        }
    }

    @Test
    @Config(shadows = [ShirazGeocoder::class])
    fun theMapFillsTheFormThroughMapIrNeshanAndTheDeviceGeocoder() {
        TestSession.signIn()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The form's location request needs this permission granted on the shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Set inside onActivity once the activity exists, before locateAt is first called.
        lateinit var locations: ShadowLocationManager
        // A fix younger than ten seconds is what the device answers the form's request with.
        fun locateAt(lat: Double, lng: Double) = locations.setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() },
        )
        // Waits for the last expected value to appear in any field, then checks each listed field
        // by index.
        fun assertFields(vararg expected: Pair<Int, String>) {
            rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(expected.last().second)).fetchSemanticsNodes().isNotEmpty() }
            expected.forEach { (i, v) -> field(i).assert(hasText(v)) }
        }
        // The finally block sets the provider back to osm, because the StandIn server and its map
        // setting outlive this test.
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { locations = shadowOf(it.getSystemService(LocationManager::class.java)) }
                // GPS must be enabled for the stored last-known fix to be offered.
                locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                // map.ir: a new address starts at the device location, read by the map.ir stand-in.
                setMap("mapir", "mapir-key")
                locateAt(35.7571, 51.4101)
                openNewAddress()
                waitForText("© map.ir")
                assertFields(3 to "تهران", 4 to "تهران", 5 to "ونک، خیابان ملاصدرا")
                // Only names and mobile are typed here, because the map already filled province,
                // city and line.
                fill("علی", "رضایی", "09351234567")
                field(6).performScrollTo().performTextReplacement("1969713411")
                click("ذخیره نشانی")
                waitForText("حساب من")
                val saved = runBlocking { repo.addresses() }.single()
                assertEquals(listOf("تهران", "تهران", "ونک، خیابان ملاصدرا"), listOf(saved.province, saved.city, saved.line))

                // Neshan: drawn by the MapLibre stand-in; the leading "استان" is dropped.
                setMap("neshan", "neshan-key")
                // A new fix and a freshly opened form keep the Neshan reading apart from the
                // map.ir one.
                locateAt(32.655, 51.667)
                openNewAddress()
                waitForText("© نشان")
                assertFields(3 to "اصفهان", 4 to "اصفهان", 5 to "نقش جهان، خیابان سپه")

                // OpenStreetMap: the device geocoder, the one reading that carries a postal code.
                setMap("osm")
                // Goes back from the form to the list, where the add button opens a form under the
                // osm setting.
                rule.onAllNodesWithContentDescription("بازگشت").onFirst().performClick()
                locateAt(29.61, 52.53)
                click("افزودن نشانی تازه")
                waitForText("© OpenStreetMap")
                // Worked example from ShirazGeocoder: the province is adminArea without its
                // leading word. The line is thoroughfare and subThoroughfare joined, and the
                // postal code loses its dash.
                assertFields(3 to "فارس", 4 to "شیراز", 5 to "خیابان ارم، پلاک 12", 6 to "7194612345")
            }
        } finally {
            setMap("osm")
        }
    }

    @Test
    fun pickingAnAddressHandsItsIdBackToTheCaller() {
        TestSession.signIn()
        val ids = runBlocking {
            // Each save returns the address list, and the ids of the last list are kept. ids[1] is
            // taken to be the second saved address.
            listOf("رضا", "سارا").map { repo.saveAddress(null, AddressBody(it, "کریمی", "09120000000", "تهران", "تهران", "میدان ونک", "1234567890")) }.last().map { it.id }
        }
        // A bare ComponentActivity hosts only the picker and a minimal caller screen, not
        // MainActivity.
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.setContent {
                    PriterioTheme {
                        // The picker takes its repository from LocalRepository, so the signed-in
                        // one is provided here.
                        CompositionLocalProvider(LocalRepository provides repo) {
                            val nav = rememberNavController()
                            // The caller reads the key as CheckoutRoute does.
                            NavHost(nav, "caller") {
                                composable("caller") { entry ->
                                    val picked = entry.savedStateHandle.getStateFlow<String?>("selectedAddressId", null).collectAsState().value
                                    Text("picked $picked", Modifier.clickable { nav.navigate(Routes.AddressPick) })
                                }
                                // AddressPickRoute returns the destination's content, which is
                                // then called with the back stack entry.
                                composable(Routes.AddressPick) { AddressPickRoute(nav)(it) }
                            }
                        }
                    }
                }
            }
            // The caller starts with no id picked; clicking its text opens the picker.
            click("picked null")
            waitForText("انتخاب نشانی تحویل")
            click("سارا کریمی")
            // Once chosen, the second address's id must appear on the caller.
            waitForText("picked ${ids[1]}")
        }
    }
}

/** The device geocoder of the test: every point reads as one address in Shiraz. */
@Implements(Geocoder::class)
class ShirazGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(listOf(GeoAddress(Locale("fa", "IR")).apply {
            adminArea = "استان فارس"; locality = "شیراز"; thoroughfare = "خیابان ارم"; subThoroughfare = "12"; postalCode = "71946-12345"
        }))

    companion object {
        // Overrides Geocoder.isPresent to report true under Robolectric.
        @JvmStatic @Implementation
        fun isPresent() = true
    }
}
