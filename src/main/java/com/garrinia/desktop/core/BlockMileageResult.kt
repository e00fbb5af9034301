/*
 * One control block's mileage reading, which may be null, plus a status text.
 */
package com.garrinia.desktop.core

data class BlockMileageResult(
    val blockName: String,
    val mileageKm: Int?,
    val status: String
)
