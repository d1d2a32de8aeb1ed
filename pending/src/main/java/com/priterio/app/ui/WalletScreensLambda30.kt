package com.priterio.app.ui

import androidx.compose.runtime.Composer

class WalletScreensLambda30(
    private val f0: () -> Unit,
    private val f1: () -> Unit,
    private val f2: () -> Unit,
    private val f3: () -> Unit,
    private val f4: () -> Unit,
    private val f5: () -> Unit,
    private val f6: () -> Unit,
    private val f7: () -> Unit,
    private val f8: () -> Unit,
    private val f9: () -> Unit,
    private val f10: () -> Unit,
    private val f11: (Any?) -> Unit,
    private val f12: Int,
    private val f13: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match WalletScreens exactly; every callback and both Ints pass through
     * unchanged on each call.
     */
    override fun invoke(p1: Composer, p2: Int) { WalletScreens(f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, p1, p2) }
}
