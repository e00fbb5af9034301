/*
 * Holds a fixed catalogue of diagnostic parameters, the standard OBD2 ones plus extra ones for
 * several vehicle makes, and returns the set that applies to a chosen make. Each
 * DesktopPidDefinition pairs a request code with a parser lambda that turns the adapter's raw
 * reply text into a ready display string, or "--" when the reply cannot be used. All parsers
 * follow the same path: strip everything that is not a letter or digit, uppercase, find the
 * positive-response prefix (the request's service byte plus 0x40, then the parameter bytes), check
 * the length, decode hex, then scale. Make-specific entries also carry a target header, and some
 * carry a session command or an expected response header. These are stored as data for the code
 * that sends the requests. getPidsForManufacturer is the only public entry and joins the standard
 * list with one make list.
 */
package com.garrinia.desktop.core

/**
 * A Kotlin object, so the lists below are built once, on first access, and shared by every caller.
 * The object holds no mutable state after that.
 */
object ManufacturerPidService {

    // Стандартные OBD2 PID
    private val standardPids = listOf(
        DesktopPidDefinition(
            code = "0104",
            title = "Нагрузка на двигатель",
            unit = "%",
            category = PidCategory.ENGINE,
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("4104")
                if (index != -1 && clean.length >= index + 6) {
                    // Parses the single data byte that follows "4104" as a 0–255 value and scales
                    // it to percent with integer division. Example: "41 04 80" cleans to "410480",
                    // v = 128, and 12800 / 255 truncates to 50, giving "50 %". Bad hex falls back
                    // to 0.
                    val v = clean.substring(index + 4, index + 6).toIntOrNull(16) ?: 0
                    "${(v * 100 / 255)} %"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "0105",
            title = "Температура охлаждающей жидкости (ОЖ)",
            unit = "°C",
            category = PidCategory.ENGINE,
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("4105")
                if (index != -1 && clean.length >= index + 6) {
                    // The byte carries a +40 offset, so 0x7B = 123 shows as 83 °C. The fallback is
                    // 40, so unparsable hex displays as 0 °C rather than "--".
                    val v = clean.substring(index + 4, index + 6).toIntOrNull(16) ?: 40
                    "${(v - 40)} °C"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "010C",
            title = "Обороты коленчатого вала (RPM)",
            unit = "об/мин",
            category = PidCategory.ENGINE,
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("410C")
                if (index != -1 && clean.length >= index + 8) {
                    // Two-byte value A·256+B. The length guard is index+8 because both bytes must
                    // be present after the four-character "410C" prefix.
                    val a = clean.substring(index + 4, index + 6).toIntOrNull(16) ?: 0
                    // Example: "41 0C 1A F8" gives a = 26 and b = 248. 26·256 + 248 = 6904, and
                    // integer division by 4 gives 1726 об/мин. Quarter revolutions are dropped.
                    val b = clean.substring(index + 6, index + 8).toIntOrNull(16) ?: 0
                    "${(a * 256 + b) / 4} об/мин"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "010D",
            title = "Скорость автомобиля",
            unit = "км/ч",
            category = PidCategory.ENGINE,
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("410D")
                if (index != -1 && clean.length >= index + 6) {
                    // Speed is the raw byte with no scaling, so 0x3C reads as 60 км/ч and the top
                    // reading is 255.
                    val v = clean.substring(index + 4, index + 6).toIntOrNull(16) ?: 0
                    "$v км/ч"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "010F",
            title = "Температура впускного воздуха (IAT)",
            unit = "°C",
            category = PidCategory.ENGINE,
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("410F")
                if (index != -1 && clean.length >= index + 6) {
                    // Uses the same +40 offset and fallback as coolant temperature: 0x32 = 50
                    // shows as 10 °C.
                    val v = clean.substring(index + 4, index + 6).toIntOrNull(16) ?: 40
                    "${(v - 40)} °C"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "0110",
            title = "Массовый расход воздуха (MAF)",
            unit = "г/с",
            category = PidCategory.ENGINE,
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("4110")
                if (index != -1 && clean.length >= index + 8) {
                    // High byte of a two-byte reading in hundredths of g/s. The length guard
                    // index+8 makes sure both bytes are present.
                    val a = clean.substring(index + 4, index + 6).toIntOrNull(16) ?: 0
                    // Example: a = 0x01 and b = 0xF4 give 256 + 244 = 500, and 500 / 100.0 = 5.00
                    // г/с. String.format uses the default locale, so the decimal separator can be
                    // a comma.
                    val b = clean.substring(index + 6, index + 8).toIntOrNull(16) ?: 0
                    "%.2f г/с".format((a * 256 + b) / 100.0)
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "0111",
            title = "Положение дроссельной заслонки (TPS)",
            unit = "%",
            category = PidCategory.ENGINE,
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("4111")
                if (index != -1 && clean.length >= index + 6) {
                    // Same scaling as engine load: 0xFF gives 100 % and 0x80 gives 50 % after
                    // integer truncation.
                    val v = clean.substring(index + 4, index + 6).toIntOrNull(16) ?: 0
                    "${(v * 100 / 255)} %"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "012F",
            title = "Уровень топлива в баке",
            unit = "%",
            category = PidCategory.FUEL_SYSTEM,
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("412F")
                if (index != -1 && clean.length >= index + 6) {
                    // Unlike the integer-percent parsers, this one divides in floating point and
                    // keeps one decimal. 0x80 gives 12800 / 255 ≈ 50.196, shown as "50.2 %". "%%"
                    // in the pattern prints a literal percent sign.
                    val v = clean.substring(index + 4, index + 6).toIntOrNull(16) ?: 0
                    "%.1f %%".format((v * 100.0) / 255.0)
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "0133",
            title = "Абсолютное барометрическое давление",
            unit = "кПа",
            category = PidCategory.ENGINE,
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("4133")
                if (index != -1 && clean.length >= index + 6) {
                    // Pressure is the raw byte in kPa with no offset, so 0x65 gives 101 кПа.
                    val v = clean.substring(index + 4, index + 6).toIntOrNull(16) ?: 0
                    "$v кПа"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "0142",
            title = "Напряжение модуля управления (ECU Volt)",
            unit = "В",
            category = PidCategory.BATTERY,
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("4142")
                if (index != -1 && clean.length >= index + 8) {
                    // High byte of a two-byte value in millivolts. Both bytes must follow "4142",
                    // hence the index+8 guard.
                    val a = clean.substring(index + 4, index + 6).toIntOrNull(16) ?: 0
                    // Example: a = 0x36 (54) and b = 0xB0 (176) give 54·256 + 176 = 14000 mV, and
                    // 14000 / 1000.0 prints as "14.00 В".
                    val b = clean.substring(index + 6, index + 8).toIntOrNull(16) ?: 0
                    "%.2f В".format((a * 256 + b) / 1000.0)
                } else "--"
            }
        )
    )

    // Расширенные параметры ВАЗ / Lada
    private val vazPids = listOf(
        DesktopPidDefinition(
            code = "2101",
            title = "ВАЗ: Мгновенный расход топлива",
            unit = "л/ч",
            category = PidCategory.ENGINE,
            targetHeader = "8210F1",
            sessionCmd = "1081",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("6101")
                if (index != -1 && clean.length >= index + 60) {
                    // All five entries in this list send the same 2101 request and look for the
                    // same "6101" reply. Each one reads its own slice of that reply. This slice is
                    // hex characters 56–59 after the match start, a two-byte value. The guard
                    // index+60 ensures the reply reaches that far.
                    val hex = clean.substring(index + 56, index + 60)
                    // The value is in hundredths of л/ч: 0x04B0 = 1200 gives "12.00 л/ч". Bad hex
                    // yields 0.00 rather than "--".
                    val v = hex.toIntOrNull(16) ?: 0
                    "%.2f л/ч".format(v * 0.01)
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "2101",
            title = "ВАЗ: Массовый расход воздуха (РМРВ)",
            unit = "кг/ч",
            category = PidCategory.ENGINE,
            targetHeader = "8210F1",
            sessionCmd = "1081",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("6101")
                if (index != -1 && clean.length >= index + 34) {
                    // Two bytes at hex characters 30–33 of the "6101" reply, scaled by 0.1.
                    // Example: 0x0190 = 400 gives "40.0 кг/ч".
                    val hex = clean.substring(index + 30, index + 34)
                    // The guard index+34 needs only 34 characters, so a reply too short for the
                    // fuel-rate slice can still give this reading.
                    val v = hex.toIntOrNull(16) ?: 0
                    "%.1f кг/ч".format(v * 0.1)
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "2101",
            title = "ВАЗ: Шаги регулятора холостого хода (РХХ)",
            unit = "шаг",
            category = PidCategory.ENGINE,
            targetHeader = "8210F1",
            sessionCmd = "1081",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("6101")
                if (index != -1 && clean.length >= index + 44) {
                    // A single byte at hex characters 42–43, shown as a raw step count, so the
                    // range is 0–255.
                    val hex = clean.substring(index + 42, index + 44)
                    // No scaling. 0x1E prints as "30 шаг".
                    val v = hex.toIntOrNull(16) ?: 0
                    "$v шаг"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "2101",
            title = "ВАЗ ABS: Скорость левого переднего колеса",
            unit = "км/ч",
            category = PidCategory.ABS,
            targetHeader = "8228F1",
            sessionCmd = "1081",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("6101")
                if (index != -1 && clean.length >= index + 8) {
                    // The ABS entries use a different target header, so the "6101" reply here
                    // comes from a different unit than the engine entries above. The left front
                    // wheel is the first two data bytes, hex characters 4–7.
                    val hex = clean.substring(index + 4, index + 8)
                    // Hundredths of km/h shown with one decimal: 0x1770 = 6000 gives "60.0 км/ч".
                    val v = hex.toIntOrNull(16) ?: 0
                    "%.1f км/ч".format(v * 0.01)
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "2101",
            title = "ВАЗ ABS: Скорость правого переднего колеса",
            unit = "км/ч",
            category = PidCategory.ABS,
            targetHeader = "8228F1",
            sessionCmd = "1081",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val index = clean.indexOf("6101")
                if (index != -1 && clean.length >= index + 12) {
                    // The right front wheel uses the next two bytes, hex characters 8–11, with the
                    // same 0.01 scaling. The guard index+12 needs both wheel values to be present.
                    val hex = clean.substring(index + 8, index + 12)
                    // Example: 0x1838 = 6200 gives "62.0 км/ч".
                    val v = hex.toIntOrNull(16) ?: 0
                    "%.1f км/ч".format(v * 0.01)
                } else "--"
            }
        )
    )

    // Расширенные параметры VAG (VW/Audi/Skoda/Seat)
    private val vagPids = listOf(
        DesktopPidDefinition(
            code = "22114E",
            title = "VAG DSG: Температура сцепления Clutch 1",
            unit = "°C",
            category = PidCategory.TRANSMISSION,
            targetHeader = "7E1",
            expectedResponseHeader = "7E9",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("62114E")
                if (idx != -1 && clean.length >= idx + 8) {
                    // The reply prefix is "62" plus the three-byte identifier, six characters in
                    // all, so data starts at idx+6. One byte with a +40 offset: 0x78 gives 80 °C.
                    val v = clean.substring(idx + 6, idx + 8).toIntOrNull(16) ?: 40
                    "${(v - 40)} °C"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "22114F",
            title = "VAG DSG: Температура сцепления Clutch 2",
            unit = "°C",
            category = PidCategory.TRANSMISSION,
            targetHeader = "7E1",
            expectedResponseHeader = "7E9",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("62114F")
                if (idx != -1 && clean.length >= idx + 8) {
                    // Same layout as Clutch 1 but matched on identifier 114F. Each temperature is
                    // requested and parsed separately.
                    val v = clean.substring(idx + 6, idx + 8).toIntOrNull(16) ?: 40
                    "${(v - 40)} °C"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "221155",
            title = "VAG DSG: Давление в гидросистеме мехатроника",
            unit = "бар",
            category = PidCategory.TRANSMISSION,
            targetHeader = "7E1",
            expectedResponseHeader = "7E9",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("621155")
                if (idx != -1 && clean.length >= idx + 10) {
                    // Two bytes in hundredths of a bar: 0x07D0 = 2000 gives "20.0 бар". The guard
                    // idx+10 covers prefix plus two bytes.
                    val v = clean.substring(idx + 6, idx + 10).toIntOrNull(16) ?: 0
                    "%.1f бар".format(v * 0.01)
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "2204FE",
            title = "VAG: Фактическое давление наддува турбины (Boost)",
            unit = "гПа",
            category = PidCategory.ENGINE,
            targetHeader = "7E0",
            expectedResponseHeader = "7E8",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("6204FE")
                if (idx != -1 && clean.length >= idx + 10) {
                    // The string template inserts v first, then format fills the bar value. For v
                    // = 1500 this gives "1500 гПа (1.50 бар)", since 1000 гПа is 1 бар.
                    val v = clean.substring(idx + 6, idx + 10).toIntOrNull(16) ?: 0
                    "$v гПа (%.2f бар)".format(v / 1000.0)
                } else "--"
            }
        )
    )

    // Расширенные параметры PSA (Peugeot / Citroen)
    private val psaPids = listOf(
        DesktopPidDefinition(
            code = "2180",
            title = "PSA: Температура масла АКПП AL4/DP0",
            unit = "°C",
            category = PidCategory.TRANSMISSION,
            targetHeader = "8224F1",
            sessionCmd = "10C0",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("6180")
                if (idx != -1 && clean.length >= idx + 10) {
                    // Reads hex characters 6–7 after "6180", which skips the first data byte at
                    // 4–5. Applies the +40 offset, so 0x5A shows as 50 °C.
                    val v = clean.substring(idx + 6, idx + 8).toIntOrNull(16) ?: 40
                    "${(v - 40)} °C"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "2180",
            title = "PSA: Давление масла в гидротрансформаторе AL4",
            unit = "бар",
            category = PidCategory.TRANSMISSION,
            targetHeader = "8224F1",
            sessionCmd = "10C0",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("6180")
                if (idx != -1 && clean.length >= idx + 14) {
                    // Both PSA entries share the 2180 request and "6180" reply. This one takes two
                    // bytes at hex characters 10–13 and scales by 0.05. Example: 0x0064 = 100
                    // gives "5.00 бар".
                    val v = clean.substring(idx + 10, idx + 14).toIntOrNull(16) ?: 0
                    "%.2f бар".format(v * 0.05)
                } else "--"
            }
        )
    )

    // Параметры Toyota
    private val toyotaPids = listOf(
        DesktopPidDefinition(
            code = "2182",
            title = "Toyota: Температура масла АКПП/Вариатора (ATF Temp)",
            unit = "°C",
            category = PidCategory.TRANSMISSION,
            targetHeader = "7E0",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("6182")
                if (idx != -1 && clean.length >= idx + 8) {
                    // Like the PSA oil temperature, this reads hex characters 6–7 and skips the
                    // byte at 4–5, then subtracts 40: 0x64 gives 60 °C.
                    val v = clean.substring(idx + 6, idx + 8).toIntOrNull(16) ?: 40
                    "${(v - 40)} °C"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "21C3",
            title = "Toyota Hybrid: Заряд высоковольтной батареи (SOC)",
            unit = "%",
            category = PidCategory.BATTERY,
            targetHeader = "7E2",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("61C3")
                if (idx != -1 && clean.length >= idx + 6) {
                    // One byte in half-percent steps, shown with one decimal. 0x78 = 120 gives
                    // "60.0 %", and 0xFF would show 127.5 %.
                    val v = clean.substring(idx + 4, idx + 6).toIntOrNull(16) ?: 0
                    "%.1f %%".format(v * 0.5)
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "21C4",
            title = "Toyota Hybrid: Напряжение ВВБ (HV Battery Total)",
            unit = "В",
            category = PidCategory.BATTERY,
            targetHeader = "7E2",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("61C4")
                if (idx != -1 && clean.length >= idx + 8) {
                    // Two bytes directly after "61C4", in tenths of a volt. Example: 0x0BB8 = 3000
                    // gives "300.0 В".
                    val v = clean.substring(idx + 4, idx + 8).toIntOrNull(16) ?: 0
                    "%.1f В".format(v * 0.1)
                } else "--"
            }
        )
    )

    // Расширенные параметры BMW
    private val bmwPids = listOf(
        DesktopPidDefinition(
            code = "224018",
            title = "BMW: Давление в рампе Common Rail",
            unit = "бар",
            category = PidCategory.ENGINE,
            targetHeader = "7E0",
            expectedResponseHeader = "7E8",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("624018")
                if (idx != -1 && clean.length >= idx + 10) {
                    // Two bytes after the six-character "624018" prefix, in tenths of a bar.
                    // Example: 0x2710 = 10000 gives "1000.0 бар".
                    val v = clean.substring(idx + 6, idx + 10).toIntOrNull(16) ?: 0
                    "%.1f бар".format(v * 0.1)
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "224020",
            title = "BMW: Масса сажи в сажевом фильтре (DPF Soot Mass)",
            unit = "г",
            category = PidCategory.EMISSIONS,
            targetHeader = "7E0",
            expectedResponseHeader = "7E8",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("624020")
                if (idx != -1 && clean.length >= idx + 10) {
                    // Two bytes in hundredths of a gram. Example: 0x03E8 = 1000 gives "10.0 г".
                    val v = clean.substring(idx + 6, idx + 10).toIntOrNull(16) ?: 0
                    "%.1f г".format(v * 0.01)
                } else "--"
            }
        )
    )

    // Расширенные параметры Mercedes-Benz (MB)
    private val mbPids = listOf(
        DesktopPidDefinition(
            code = "22100A",
            title = "Mercedes: Температура масла АКПП 7G-Tronic",
            unit = "°C",
            category = PidCategory.TRANSMISSION,
            targetHeader = "7E1",
            expectedResponseHeader = "7E9",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("62100A")
                if (idx != -1 && clean.length >= idx + 8) {
                    // A single byte after the six-character prefix, with the +40 offset: 0x6E =
                    // 110 gives 70 °C.
                    val v = clean.substring(idx + 6, idx + 8).toIntOrNull(16) ?: 40
                    "${(v - 40)} °C"
                } else "--"
            }
        )
    )

    // Параметры Nissan
    private val nissanPids = listOf(
        DesktopPidDefinition(
            code = "2101",
            title = "Nissan: Температура масла вариатора (CVT Fluid Temp)",
            unit = "°C",
            category = PidCategory.TRANSMISSION,
            targetHeader = "7E0",
            sessionCmd = "10C0",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("6101")
                if (idx != -1 && clean.length >= idx + 12) {
                    // The Nissan entries reuse code "2101" and the "6101" reply, like the VAZ
                    // list, but with a different header and session command. This temperature is
                    // the byte at hex characters 8–9, minus 40.
                    val v = clean.substring(idx + 8, idx + 10).toIntOrNull(16) ?: 40
                    "${(v - 40)} °C"
                } else "--"
            }
        ),
        DesktopPidDefinition(
            code = "2101",
            title = "Nissan: Счетчик старения масла вариатора (CVT Degradation)",
            unit = "ед",
            category = PidCategory.TRANSMISSION,
            targetHeader = "7E0",
            sessionCmd = "10C0",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("6101")
                if (idx != -1 && clean.length >= idx + 18) {
                    // A raw two-byte count at hex characters 14–17, unscaled: 0x012C prints as
                    // "300 ед.". The guard index+18 needs the full two bytes.
                    val v = clean.substring(idx + 14, idx + 18).toIntOrNull(16) ?: 0
                    "$v ед."
                } else "--"
            }
        )
    )

    // Параметры Kia / Hyundai
    private val kiaPids = listOf(
        DesktopPidDefinition(
            code = "221003",
            title = "Kia/Hyundai: Температура масла АКПП (ATF Fluid)",
            unit = "°C",
            category = PidCategory.TRANSMISSION,
            targetHeader = "7E1",
            expectedResponseHeader = "7E9",
            parser = { raw ->
                val clean = raw.filter { it.isLetterOrDigit() }.uppercase()
                val idx = clean.indexOf("621003")
                if (idx != -1 && clean.length >= idx + 8) {
                    // Same layout as the other 22xxxx temperature reads: one byte at idx+6 with a
                    // +40 offset, where 0x5A gives 50 °C.
                    val v = clean.substring(idx + 6, idx + 8).toIntOrNull(16) ?: 40
                    "${(v - 40)} °C"
                } else "--"
            }
        )
    )

    /**
     * Always returns a new list that starts with the standard entries. The definition objects
     * inside it are the shared instances held by this object.
     */
    fun getPidsForManufacturer(mfr: VehicleManufacturer): List<DesktopPidDefinition> {
        // Picks the extra list by make. When an enum constant has no branch, the else arm adds
        // nothing, and the caller still gets the standard parameters.
        val specificPids = when (mfr) {
            // Four makes share the VAZ list, so they all get the same headers, session command and
            // byte offsets.
            VehicleManufacturer.VAZ, VehicleManufacturer.GAZ, VehicleManufacturer.UAZ, VehicleManufacturer.ZAZ -> vazPids
            VehicleManufacturer.VAG -> vagPids
            // Both makes map to the same PSA list.
            VehicleManufacturer.PEUGEOT, VehicleManufacturer.CITROEN -> psaPids
            VehicleManufacturer.TOYOTA -> toyotaPids
            VehicleManufacturer.BMW -> bmwPids
            VehicleManufacturer.MERCEDES -> mbPids
            VehicleManufacturer.NISSAN -> nissanPids
            // Kia and Hyundai share one list.
            VehicleManufacturer.KIA, VehicleManufacturer.HYUNDAI -> kiaPids
            else -> emptyList()
        }
        // Standard entries come first, so their order is stable across makes. Codes are not unique
        // in the result: VAZ yields five entries with code "2101". Anything that matches entries
        // by code alone would collide; title, or code plus header, tells them apart.
        return standardPids + specificPids
    }
}
