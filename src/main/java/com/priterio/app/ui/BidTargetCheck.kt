package com.priterio.app.ui

internal class BidTargetCheck : suspend (Pair<Int, Int>) -> Boolean {
    override suspend operator fun invoke(it: Pair<Int, Int>): Boolean {
        // Only a positive second value passes; zero or negative yields false.
        return it.second > 0
    }
}
