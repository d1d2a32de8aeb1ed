package com.priterio.app

import androidx.test.core.app.ApplicationProvider
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Profile
import kotlinx.coroutines.runBlocking

/**
 * A fresh account on the stand-in, signed up through the app's own repository, so the app starts
 * signed in as after a login. Onboarding and the home tour count as done unless asked otherwise.
 */
object TestSession {
    fun repo(): PriterioRepository = ApplicationProvider.getApplicationContext<PriterioApplication>().container.repository

    fun signIn(onboarded: Boolean = true, tourDone: Boolean = true): Profile = runBlocking {
        StandIn.start()
        val repo = repo()
        val mobile = StandIn.newMobile()
        repo.requestOtp(mobile)
        repo.verifyOtp(mobile, StandIn.code(mobile))
        if (onboarded) repo.updateOnboarding(1)
        if (tourDone) repo.markTourDone()
        repo.profile()
    }

    /** Starts the next launch signed out, with no invite waiting. */
    fun signOut() = runBlocking {
        repo().logout()
        repo().savePendingInvite(null)
    }
}
