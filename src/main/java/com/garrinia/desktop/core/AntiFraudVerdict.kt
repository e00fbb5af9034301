/*
 * Groups per-block mileage readings with a verdict text and a kilometre difference.
 */
package com.garrinia.desktop.core

data class AntiFraudVerdict(
    val results: List<BlockMileageResult>,
    val verdict: String,
    val differenceKm: Int
)
