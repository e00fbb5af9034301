/*
 * Maps a vehicle manufacturer to an EcuTargetConfig for its ABS unit and its SRS unit. Both tables
 * pass six positional arguments. Most entries use a three-digit request/response pair, true, null
 * and the strings "190208"/"190209" and "14FFFFFF". The VAZ-group and PEUGEOT/CITROEN entries use
 * a six-character first value, null, false and other command strings.
 */
package com.garrinia.desktop.core

object DiagnosticRouting {
    /**
     * Unlisted manufacturers, including AUTO_DETECT, fall to the else branch and get "760"/"768".
     * For example, AUTO_DETECT resolves the same way as BMW or MERCEDES.
     */
    fun getAbsConfig(mfr: VehicleManufacturer): EcuTargetConfig {
        return when (mfr) {
            VehicleManufacturer.TOYOTA -> EcuTargetConfig("7B0", "7B8", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.VAG -> EcuTargetConfig("713", "77D", true, null, "190209", "14FFFFFF")
            VehicleManufacturer.KIA, VehicleManufacturer.HYUNDAI -> EcuTargetConfig("7D1", "7D9", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.FORD, VehicleManufacturer.MAZDA -> EcuTargetConfig("760", "768", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.RENAULT -> EcuTargetConfig("740", "760", true, null, "190209", "14FFFFFF")
            // Among the entries with true, Nissan alone gives a non-null fourth value ("10C0") and
            // the fifth string "1902FF"; it shares the addresses of RENAULT.
            VehicleManufacturer.NISSAN -> EcuTargetConfig("740", "760", true, "10C0", "1902FF", "14FFFFFF")
            VehicleManufacturer.OPEL, VehicleManufacturer.GM -> EcuTargetConfig("7E2", "7EA", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.GEELY, VehicleManufacturer.CHERY, VehicleManufacturer.BYD -> EcuTargetConfig("760", "768", true, null, "190209", "14FFFFFF")
            VehicleManufacturer.HONDA -> EcuTargetConfig("7B0", "7B8", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.MITSUBISHI -> EcuTargetConfig("720", "728", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.BMW -> EcuTargetConfig("760", "768", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.MERCEDES -> EcuTargetConfig("760", "768", true, null, "190208", "14FFFFFF")
            // These two branches share their last two strings. They differ only in the fourth
            // value, "1081" here and "10C0" for PEUGEOT/CITROEN.
            VehicleManufacturer.VAZ, VehicleManufacturer.GAZ, VehicleManufacturer.UAZ, VehicleManufacturer.ZAZ -> EcuTargetConfig("8228F1", null, false, "1081", "1800FF00", "14FF00")
            VehicleManufacturer.PEUGEOT, VehicleManufacturer.CITROEN -> EcuTargetConfig("8228F1", null, false, "10C0", "1800FF00", "14FF00")
            else -> EcuTargetConfig("760", "768", true, null, "190208", "14FFFFFF")
        }
    }

    /**
     * This table follows the ABS table's layout and defaults. Unlisted manufacturers fall back to
     * "750"/"758" with "190208".
     */
    fun getSrsConfig(mfr: VehicleManufacturer): EcuTargetConfig {
        return when (mfr) {
            VehicleManufacturer.TOYOTA -> EcuTargetConfig("7D0", "7D8", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.VAG -> EcuTargetConfig("715", "77F", true, null, "190209", "14FFFFFF")
            VehicleManufacturer.KIA, VehicleManufacturer.HYUNDAI -> EcuTargetConfig("7E4", "7EC", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.FORD, VehicleManufacturer.MAZDA -> EcuTargetConfig("737", "73F", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.RENAULT -> EcuTargetConfig("750", "770", true, null, "190209", "14FFFFFF")
            VehicleManufacturer.NISSAN -> EcuTargetConfig("750", "770", true, "10C0", "1902FF", "14FFFFFF")
            VehicleManufacturer.OPEL, VehicleManufacturer.GM -> EcuTargetConfig("7E4", "7EC", true, null, "190208", "14FFFFFF")
            // The addresses match the else fallback, but the fifth string is "190209" rather than
            // "190208".
            VehicleManufacturer.GEELY, VehicleManufacturer.CHERY, VehicleManufacturer.BYD -> EcuTargetConfig("750", "758", true, null, "190209", "14FFFFFF")
            VehicleManufacturer.HONDA -> EcuTargetConfig("752", "75A", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.MITSUBISHI -> EcuTargetConfig("722", "72A", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.BMW -> EcuTargetConfig("7E5", "7ED", true, null, "190208", "14FFFFFF")
            VehicleManufacturer.MERCEDES -> EcuTargetConfig("750", "758", true, null, "190208", "14FFFFFF")
            // This entry differs from the matching ABS entry only in its first value, "8258F1"
            // against "8228F1".
            VehicleManufacturer.VAZ, VehicleManufacturer.GAZ, VehicleManufacturer.UAZ, VehicleManufacturer.ZAZ -> EcuTargetConfig("8258F1", null, false, "1081", "1800FF00", "14FF00")
            VehicleManufacturer.PEUGEOT, VehicleManufacturer.CITROEN -> EcuTargetConfig("8258F1", null, false, "10C0", "1800FF00", "14FF00")
            else -> EcuTargetConfig("750", "758", true, null, "190208", "14FFFFFF")
        }
    }
}
