/*
 * Composable row content that labels a nearby resort with its name and, in parentheses, its
 * distance in miles.
 */
package com.daltator.tracker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

internal class ResortNameLabel(private val resort: NearbyResort) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // formatDistanceMiles converts the stored meters for display, and fillMaxWidth with
        // TextAlign.Start keeps the white label left-aligned across the row.
        Text(
            resort.name + " (" + formatDistanceMiles(resort.distanceMeters) + ")",
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            textAlign = TextAlign.Start,
        )
    }
}
