/*
 * Lists the vehicle makes a user can pick, plus two choices that are not makes, and gives each
 * constant a label for display through one exhaustive when.
 */
package com.garrinia.desktop.core

/**
 * Represents a vehicle manufacturer.
 */
enum class VehicleManufacturer {
    /**
     * AUTO_DETECT and STANDARD_OBD2 stand for modes rather than brands, so code that looks for a
     * brand must handle them apart.
     */
    AUTO_DETECT,
    STANDARD_OBD2,
    PEUGEOT,
    CITROEN,
    VAG,
    BMW,
    MERCEDES,
    TOYOTA,
    MITSUBISHI,
    NISSAN,
    HONDA,
    RENAULT,
    MAZDA,
    FORD,
    KIA,
    HYUNDAI,
    OPEL,
    GM,
    GEELY,
    CHERY,
    BYD,
    VAZ,
    GAZ,
    UAZ,
    ZAZ;

    /**
     * The label is recomputed on each read; the when has no else branch, so a new constant without
     * a label here fails to compile.
     */
    val displayName: String get() {
        return when (this) {
            AUTO_DETECT -> "Автоопределение"
            STANDARD_OBD2 -> "Стандартный OBD2"
            PEUGEOT -> "Peugeot"
            CITROEN -> "Citroën"
            // One constant can cover several brands, and the label lists them.
            VAG -> "VAG (VW, Audi, Škoda, SEAT)"
            BMW -> "BMW"
            MERCEDES -> "Mercedes-Benz"
            TOYOTA -> "Toyota / Lexus"
            MITSUBISHI -> "Mitsubishi"
            NISSAN -> "Nissan / Infiniti"
            HONDA -> "Honda / Acura"
            RENAULT -> "Renault / Dacia"
            MAZDA -> "Mazda"
            FORD -> "Ford"
            KIA -> "Kia"
            HYUNDAI -> "Hyundai"
            OPEL -> "Opel"
            GM -> "General Motors (Chevrolet/Cadillac)"
            GEELY -> "Geely"
            CHERY -> "Chery"
            BYD -> "BYD"
            VAZ -> "LADA (ВАЗ)"
            GAZ -> "ГАЗ"
            UAZ -> "УАЗ"
            ZAZ -> "ЗАЗ"
        }
    }
}
