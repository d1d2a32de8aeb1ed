package com.priterio.app

import android.content.Context
import android.content.Intent
import android.graphics.Color as AndroidColor
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import com.priterio.app.data.DeepLink
import com.priterio.app.data.DeepLinks
import com.priterio.app.ui.LocalRepository
import com.priterio.app.ui.PriterioApp
import com.priterio.app.ui.ProvideSyncedClock
import com.priterio.designsystem.PriterioTheme

class MainActivity : ComponentActivity() {

    // Deep link waiting to be handled. Held as state so onNewIntent can replace it too.
    private val pendingLink = mutableStateOf<DeepLink?>(null)

    // Force the Persian locale onto this Activity's context itself, not just the Application's.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase.withPersianLocale())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This whole app is one Persian, right-to-left screen, so lay it out that way from the
        // first frame.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // Draw edge to edge with transparent scrims on both system bars.
        val systemBars = SystemBarStyle.light(
            AndroidColor.TRANSPARENT,
            AndroidColor.TRANSPARENT,
        )
        enableEdgeToEdge(statusBarStyle = systemBars, navigationBarStyle = systemBars)
        // Read the link only on a first start; on recreation it would otherwise be parsed a
        // second time. onNewIntent below covers links that arrive while the activity exists.
        if (savedInstanceState == null) {
            pendingLink.value = linkOf(intent)
        }
        // The cast holds only while the manifest names PriterioApplication, whose onCreate has
        // built the container before this activity is created.
        val container = (application as PriterioApplication).container
        setContent {
            PriterioTheme {
                // Every screen below can read the synced clock and the repository.
                ProvideSyncedClock {
                    CompositionLocalProvider(LocalRepository provides container.repository) {
                        // The callback marks the link handled; until it runs, the same link is
                        // passed in again on every recomposition.
                        PriterioApp(container, pendingLink.value) { pendingLink.value = null }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a parseable link replaces the pending one, so an intent without a link leaves any
        // unhandled link in place.
        linkOf(intent)?.let { pendingLink.value = it }
    }

    /**
     * Only ACTION_VIEW intents carry a link, and only the URI path is parsed, so the scheme, host
     * and query never reach DeepLinks.
     */
    private fun linkOf(intent: Intent?): DeepLink? =
        if (intent != null && intent.action == Intent.ACTION_VIEW) DeepLinks.parse(intent.data?.path) else null
}
