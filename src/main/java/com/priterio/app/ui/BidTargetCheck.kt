/*
 * Checks an integer pair and returns true only when its second value is above zero.
 */
package com.priterio.app.ui

internal class BidTargetCheck : suspend (Pair<Int, Int>) -> Boolean {
    override suspend operator fun invoke(target: Pair<Int, Int>): Boolean {
        return target.second > 0
    }
}
