/*
 * Defines the user tiers, each with a Russian label for display.
 */
package com.garrinia.desktop.core

enum class DesktopUserTier {
    FREE,
    PRO,
    PRO_PLUS;

    val displayName: String get() {
        return when (this) {
            FREE -> "FREE (Базовый)"
            PRO -> "PRO (Пожизненный)"
            PRO_PLUS -> "PRO+ (с ИИ-Диагностом)"
        }
    }
}
