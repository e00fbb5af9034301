package com.garrinia.desktop.core

/**
 * Information about a PID supported by the vehicle.
 */
data class SupportedPid(
    val mode: String,
    val pid: String,
    val name: String,
    val unit: String,
    val category: PidCategory,
    var value: String = "--",
    val sourceKey: String = ""
)
