/*
 * Opens the drawer, suspending while it opens, when the request count is positive.
 */
package com.daltator.tracker

import androidx.compose.material3.DrawerState

suspend fun openDrawerIfRequested(openDrawerRequest: Int, drawerState: DrawerState) {
    if (openDrawerRequest > 0) {
        drawerState.open()
    }
}
