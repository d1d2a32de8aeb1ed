package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

/** Markera rundturen som klar. */
internal suspend fun runTourDone(repository: PriterioRepository) {
    // Suspends until the repository call returns; its exceptions reach the caller.
    repository.markTourDone()
}
