package com.priterio.app.ui

import androidx.compose.runtime.mutableStateListOf

/**
 * Registry of the [ResourceViewModel]s that screens have registered, so that a single call to
 * [reload] refreshes all of them.
 */
class RefreshHostState {
    val models = mutableStateListOf<ResourceViewModel<*>>()

    fun track(model: ResourceViewModel<*>) {
        // Duplicates are skipped, so a model tracked again on recomposition still reloads once per
        // reload call.
        if (model !in models) models.add(model)
    }

    fun untrack(model: ResourceViewModel<*>) {
        models.remove(model)
    }

    /** Kicks a refetch on every tracked ViewModel. Iterates a copy, so a model may untrack itself meanwhile. */
    fun reload() {
        models.toList().forEach { it.reload() }
    }
}
