/*
 * Produces a Russian Markdown-style diagnostic report on the IO dispatcher from trouble codes, the
 * manufacturer's display name and four readings. An empty code list yields a healthy-status
 * summary of all readings; otherwise the report lists every code and appends a fixed repair plan
 * that quotes only voltage and coolant temperature.
 */
package com.garrinia.desktop.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AiDiagnosticService {
    private val client = HttpClient(OkHttp)

    /**
     * Readings are inserted verbatim, so their units and formatting come from the caller.
     */
    suspend fun getDiagnosticAdvice(
        dtcs: List<DtcCodeDTO>,
        mfr: VehicleManufacturer,
        speed: String,
        rpm: String,
        temp: String,
        volt: String
    ): String = withContext(Dispatchers.IO) {
        if (dtcs.isEmpty()) {
            return@withContext """
                🟢 **Диагностический статус:** Ошибок в блоках управления не обнаружено!
                
                📊 **Текущие параметры:**
                - Скорость: $speed
                - Обороты двигателя: $rpm
                - Температура ОЖ: $temp
                - Напряжение бортсети: $volt
                
                💡 **Рекомендация эксперта:** 
                Все электронные системы автомобиля (${mfr.displayName}) работают в штатном режиме. Продолжайте регулярное плановое техническое обслуживание.
            """.trimIndent()
        }

        // One bullet line per trouble code
        val errorListStr = dtcs.joinToString("\n") { dtc ->
            "• [${dtc.system}] ${dtc.code}: ${dtc.description} (Важность: ${dtc.severity})"
        }

        // The header shows the uppercased manufacturer name and the code count, so two codes give
        // **2** followed by two bullet lines; content lines start at column zero, so trimIndent
        // only drops the blank first and last lines.
        return@withContext """
⚠️ **АНАЛИЗ НЕИСПРАВНОСТЕЙ [${mfr.displayName.uppercase()}]:**

Найдено активных кодов ошибок: **${dtcs.size}**

$errorListStr

---

🔧 **ПОШАГОВЫЙ ПЛАН УСТРАНЕНИЯ:**
1. **Первичная проверка цепей питания и разъемов:**
   Проверьте целостность проводки и состояние контактов датчиков, указанных в кодах выше.
2. **Анализ сопутствующих параметров:**
   Напряжение бортсети составляет **$volt**, температура ОЖ: **$temp**. Убедитесь, что генератор и термостат работают корректно.
3. **Логическая последовательность ремонта:**
   - Начните с устранения ошибок с важностью **High** (зажигание, датчики коленвала/распредвала, подушки безопасности).
   - После устранения физической причины неисправности выполните сброс ошибок через кнопку **«Сбросить ошибки (Clear DTC)»** и проведите тестовую поездку.
        """.trimIndent()
    }
}
