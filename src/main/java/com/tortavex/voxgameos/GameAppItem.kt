/*
 * Immutable row describing one launchable app and whether it looks like a game.
 */
package com.tortavex.voxgameos

import androidx.compose.ui.graphics.ImageBitmap

data class GameAppItem(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap,
    val isDetectedGame: Boolean
)
