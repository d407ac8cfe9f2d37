/*
 * Holds one immutable snapshot of device telemetry, with a default for every field; changes are
 * made through copy().
 */
package com.tortavex.voxgameos

data class TelemetryState(
    val freeRamMb: Long = 0L,
    val totalRamMb: Long = 4096L,
    val batteryPct: Int = 100,
    val isCharging: Boolean = false,
    val tempCelsius: Float = 32f,
    val wifiConnected: Boolean = true,
)
