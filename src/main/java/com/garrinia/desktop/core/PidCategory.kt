package com.garrinia.desktop.core

/**
 * Represents the high-level category of a PID.
 */
enum class PidCategory {
    /**
     * Reordering these entries changes each ordinal and the order of values().
     */
    ENGINE, TRANSMISSION, FUEL_SYSTEM, EMISSIONS, ABS, SRS, BATTERY, OTHER
}
