package com.priterio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priterio.app.data.PriterioRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The shared ViewModel for the read-heavy screens: load a resource on construction, expose
 * `reload()` for pull-to-refresh, and run one-shot [act] calls that report a message and
 * optionally reload afterwards.
 */
class ResourceViewModel<T>(
    private val repo: PriterioRepository,
    private val loader: suspend (PriterioRepository) -> T,
) : ViewModel() {
    var state: UiState<T> by mutableStateOf(UiState())
        private set

    /**
     * Bumped by every reload; only the coroutine holding the latest value may write state.
     */
    private var generation = 0

    /** The in-flight [reload]; cancelled when a newer one starts. */
    private var loadJob: Job? = null

    /**
     * The wallet revision this screen last reloaded against. Starts at the current value because the
     * initial load already runs.
     */
    var seenWalletRevision: Int = WalletRevision.value

    /** The auction revision this screen last reloaded against; see [seenWalletRevision]. */
    var seenAuctionRevision: Int? = null

    /** Generation of the latest [refresh]; kept apart from [generation] so the two don't shadow each other. */
    private var quietGeneration = 0

    init {
        reload()
    }

    fun reload() {
        // A result or error from an older reload is dropped, so the newest call always decides the
        // final state.
        val gen = ++generation
        state = state.copy(loading = true, error = null)
        // The old loader is cancelled, but a result it already produced is still filtered by the
        // generation check.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val value = loader(repo)
                if (gen == generation) state = UiState(value = value, loading = false)
            } catch (e: CancellationException) {
                // Cancelled by a newer reload or by the scope; not an error to show.
                throw e
            } catch (e: Exception) {
                if (gen == generation) state = state.copy(loading = false, error = e.resourceError())
            }
        }
    }

    /**
     * Runs [block], shows its return value as [UiState.message], then reloads if [reloadAfter] is set.
     */
    fun act(reloadAfter: Boolean = true, block: suspend (PriterioRepository) -> String?) {
        viewModelScope.launch {
            state = state.copy(loading = true, error = null, message = null)
            try {
                val message = block(repo)
                // With reloadAfter false, the value shown stays as read after block returns.
                val value = if (reloadAfter) loader(repo) else state.value
                // A fresh UiState clears loading and any error in one write.
                state = UiState(value = value, loading = false, message = message)
            } catch (e: Exception) {
                state = state.copy(loading = false, error = e.resourceError())
            }
        }
    }

    /**
     * Applies `transform` to the already-loaded value immediately, with no spinner. Does nothing
     * while no value is loaded.
     */
    fun apply(transform: (T) -> T) {
        // Error and message are left as they are.
        val current = state.value ?: return
        state = state.copy(value = transform(current), loading = false)
    }

    /**
     * Refetches the resource in the background and combines it with what is already displayed via
     * [prefer], keeping the screen interactive. A failed fetch is ignored.
     *
     * Tagged separately from [reload]: it neither cancels nor is shadowed by one.
     */
    fun refresh(prefer: (local: T, fetched: T) -> T = { _, fetched -> fetched }) {
        // Only the newest refresh writes, and an older fetch that finishes later is dropped;
        // reload never bumps this counter.
        val gen = ++quietGeneration
        viewModelScope.launch {
            // A failed or null fetch returns without touching state, including loading and error.
            val fetched = runCatching { loader(repo) }.getOrNull() ?: return@launch
            if (gen != quietGeneration) return@launch
            // The value is read after the fetch, so prefer combines with edits made meanwhile, for
            // example by apply.
            val local = state.value
            state = state.copy(value = if (local != null) prefer(local, fetched) else fetched)
        }
    }

    /**
     * Runs [block] and applies the transform it returns to the loaded value at once, then refetches
     * and combines the result with the current value via [prefer]. A null transform leaves the value
     * as it is until the refetch arrives; a failed refetch keeps the optimistic value.
     */
    fun mutate(
        message: String? = null,
        prefer: (local: T, fetched: T) -> T = { _, fetched -> fetched },
        block: suspend (PriterioRepository) -> ((T) -> T)?,
    ) {
        viewModelScope.launch {
            state = state.copy(error = null, message = null)
            try {
                val apply = block(repo)
                val local = state.value
                // With nothing loaded, the transform is skipped and the value stays null until the
                // refetch arrives.
                val optimistic = if (local != null && apply != null) apply(local) else local
                state = state.copy(value = optimistic, loading = false, message = message)
                // A failed refetch is swallowed here, so only a failure in block reaches the
                // catch.
                val fetched = runCatching { loader(repo) }.getOrNull()
                if (fetched != null) {
                    // State is re-read so prefer sees any change made while the refetch ran.
                    val current = state.value
                    state = state.copy(
                        value = if (current != null) prefer(current, fetched) else fetched,
                        loading = false,
                        message = message,
                    )
                }
            } catch (e: Exception) {
                state = state.copy(loading = false, error = e.resourceError())
            }
        }
    }
}
