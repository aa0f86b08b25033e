/*
 * Renders a prompt saying a Google Maps API key is needed, with a "don't show again" checkbox
 * bound to a flag the caller owns and reads.
 */
package com.daltator.tracker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun MapApiPromptContent(dontShowMapApiPromptAgain: MutableState<Boolean>) {
    Column {
        Text(
            "To enable maps display, you need a Google Maps API key. Please check about.",
            color = Color(0xFFB8B8B8)
        )
        Spacer(Modifier.height(12.dp))
        // Making the whole row clickable lets a tap on the label flip the same flag the checkbox
        // edits, so both always show one value.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { dontShowMapApiPromptAgain.value = !dontShowMapApiPromptAgain.value },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = dontShowMapApiPromptAgain.value,
                onCheckedChange = { dontShowMapApiPromptAgain.value = it }
            )
            Text("Don't show again", color = Color.White)
        }
    }
}
