package com.priterio.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class AuctionToastContent(
    private val shown: AuctionToastNotice,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val visibleState: MutableState<Boolean>,
    private val noticeState: MutableState<AuctionToastNotice?>,
) : (AnimatedVisibilityScope, Composer, Int) -> Unit {
    override fun invoke(animatedContentScope: AnimatedVisibilityScope, composer: Composer, i: Int) {
        // Reading the animatable value during composition makes each progress change recompose
        // this content.
        val prog: Float = progress.value
        // Keyed on shown and scope, so the dismiss callback keeps one identity while progress
        // recomposes.
        val onDismiss = remember<() -> Unit>(shown, scope) {
            {
                // The id is taken before hiding, so the delayed clear only removes this notice.
                val id = shown.id
                visibleState.value = false
                // Clear the notice after a short delay, unless a newer one replaced it meanwhile
                scope.launch {
                    delay(220L)
                    val notice = noticeState.value
                    if (notice != null && notice.id == id) {
                        noticeState.value = null
                    }
                }
            }
        }
        AuctionToastCard(shown, prog, onDismiss)
    }
}
