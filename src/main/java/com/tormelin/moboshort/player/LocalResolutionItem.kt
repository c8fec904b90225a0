package com.tormelin.moboshort.player

/**
 * One choice of the resolution sheet: its label, the width it plays (0 for Auto) and the player's
 * bitrate index for a stream (-1 for Auto).
 */
data class LocalResolutionItem(
    val title: String,
    val width: Int,
    val index: Int,
    val isSelected: Boolean = false,
    val isAuto: Boolean = false,
)
