package com.priterio.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Not a test: the start command. With the backend stand-in started (StandInListener), it launches the real MainActivity
 * under Robolectric pointed at it, lets it settle and prints what the screen shows. Its name
 * matches none of Surefire's default patterns, so `mvn test` skips it; run it with
 *   mvn test -Dtest=LaunchMainActivity [-Dlaunch.uri=https://priterio.example/...]
 */
@RunWith(AndroidJUnit4::class)
class LaunchMainActivity {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("launch.uri")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForIdle()
            compose.mainClock.advanceTimeBy(2_000)
            compose.waitForIdle()
            println("=== what MainActivity shows (semantics tree) ===")
            println(compose.onRoot(useUnmergedTree = false).printToString())
        }
    }
}
