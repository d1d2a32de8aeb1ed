package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

/** Mark the tour as done. */
internal suspend fun runTourDone(repository: PriterioRepository) {
    // Suspends until the repository call returns; its exceptions reach the caller.
    repository.markTourDone()
}
