/*
 * Checks home's search through MainActivity: typing into the product-name field filters open
 * auctions by text, picking a status chip with no match shows the empty message, and replacing the
 * query swaps the results.
 */
package com.priterio.app.ui

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.MainActivity
import com.priterio.app.TestSession
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The same polling wait as the other UI tests, but limited to 10 seconds.
     */
    private fun waitForText(text: String, present: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

    @Test
    fun homeSearchesTheOpenAuctionsByTextAndStatus() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("آگهی‌های واگذاری")
            // The field is found by its hint while it is empty.
            rule.onNodeWithText("نام کالا").performTextReplacement("گلکسی")
            waitForText("گوشی موبایل گلکسی A55")
            rule.onNodeWithText("آینده").performClick()
            waitForText("مزایده‌ای با این مشخصات نیست.")
            // Once filled, the field shows the query itself, so it is found by that text.
            rule.onNodeWithText("گلکسی").performTextReplacement("لپ")
            waitForText("لپ‌تاپ ۱۴ اینچی")
            // The earlier result must be gone, not just joined by the new one.
            waitForText("گوشی موبایل گلکسی A55", present = false)
        }
    }
}
