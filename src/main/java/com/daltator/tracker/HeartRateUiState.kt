/*
 * Immutable heart-rate UI snapshot whose defaults describe an idle, disconnected state with no
 * device or reading.
 */
package com.daltator.tracker

data class HeartRateUiState(
    val supported: Boolean = true,
    val permissionGranted: Boolean = true,
    val scanning: Boolean = false,
    val connected: Boolean = false,
    val deviceName: String? = null,
    val bpm: Int? = null,
    val status: String = "Idle"
)
