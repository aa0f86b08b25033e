package com.daltator.tracker

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = SkiDayGpx.resetDatabase()

    @Test
    fun startShowsMapKeyPromptOnceThenTrackScreenAndDrawer() {
        rule.onNodeWithText("Don't show again").assertExists()
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Choose resort").assertExists()
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("History").assertExists()
    }
}
