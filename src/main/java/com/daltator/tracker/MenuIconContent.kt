/*
 * A composable callback that draws the menu icon with horizontal padding and opens the navigation
 * drawer when it is tapped.
 */
package com.daltator.tracker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Menu (hamburger) icon; opens the drawer on tap. */
internal class MenuIconContent(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description gives screen readers a label for an icon that has no visible
        // text.
        Icon(
            imageVector = Icons.Filled.Menu,
            contentDescription = "Menu",
            modifier =
                Modifier
                    .padding(horizontal = 12.dp)
                    .clickable {
                        // DrawerState.open is a suspend function and the click handler is not a
                        // coroutine, so the call is launched in the supplied scope.
                        scope.launch {
                            drawerState.open()
                        }
                    },
        )
    }
}
