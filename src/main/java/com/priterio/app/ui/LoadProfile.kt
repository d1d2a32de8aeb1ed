/*
 * Loads a Profile by passing the call straight to the given repository's profile().
 */
package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Profile

suspend fun loadProfile(repository: PriterioRepository): Profile = repository.profile()
