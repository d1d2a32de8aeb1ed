package com.priterio.app

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.priterio.app.data.AppContainer
import com.priterio.app.data.SessionStore
import java.util.Locale

/**
 * Composition root. Screens receive dependencies via the application container.
 */
class PriterioApplication : Application() {

    lateinit var container: AppContainer
        private set

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base.withPersianLocale())
    }

    override fun onCreate() {
        super.onCreate()
        // Built here, before any activity starts; reading container earlier, such as from
        // attachBaseContext, throws because it is lateinit.
        container = AppContainer(SessionStore(this))
    }
}

/**
 * Force the Persian (fa-IR) locale and its layout direction at runtime rather than trusting
 * the device settings.
 */
fun Context.withPersianLocale(): Context {
    val locale = Locale.forLanguageTag("fa-IR")
    // This sets the process-wide default, so formatting done without an explicit locale turns
    // Persian too.
    Locale.setDefault(locale)
    val config = Configuration(resources.configuration)
    config.setLocale(locale)
    config.setLayoutDirection(locale)
    return createConfigurationContext(config)
}
