package com.priterio.app.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.replaceText
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.widget.EditText
import com.priterio.app.MainActivity
import com.priterio.app.StandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun oneTimeCodeLoginOfANewUserOpensOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = StandIn.newMobile()
            rule.onNodeWithText("you@example.com", substring = true).performTextInput(mobile)
            rule.onNodeWithText("دریافت کد").assertIsEnabled().performClick()
            waitForText("فرستاده شد")
            onView(isAssignableFrom(EditText::class.java)).perform(replaceText(StandIn.code(mobile)))
            rule.onNodeWithText("ورود").performClick()
            waitForText("ادامه")
        }
    }
}
