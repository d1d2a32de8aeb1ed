package com.priterio.app.ui

import androidx.compose.runtime.Composer

/**
 * Forwards every captured value, then the composer and int, to auctionScreenContent in the same
 * order; swapping two callbacks here still compiles but misroutes taps.
 */
internal class AuctionScreenContentLambda(
    private val title: String,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: () -> Unit,
    private val onAction9: () -> Unit,
    private val onAction10: () -> Unit,
    private val onAction11: () -> Unit,
    private val onValue: (Any?) -> Unit,
    private val flags: Int,
    private val flags1: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        auctionScreenContent(title, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, onValue, flags, flags1, composer, i)
    }
}
