package com.garrinia.desktop.core

/**
 * Metadata about a parameter ID (PID).
 */
data class PidInfo(
    val mode: String,
    val pid: String,
    val name: String,
    val unit: String,
    val category: PidCategory
)
