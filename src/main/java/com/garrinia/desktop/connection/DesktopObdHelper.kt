/*
 * Drives an ELM327-style OBD adapter over a serial port or a TCP socket and publishes what it
 * reads into DesktopDataHolder. Both connect methods open the link, store its streams in shared
 * fields and run the same AT setup sequence. Every exchange with the adapter then goes through
 * sendRawToStream, which holds a mutex for the whole command and reply. A background loop polls
 * live Mode 01 values and parses them into display strings. Fault-code scans and clears first stop
 * that loop, point the adapter at each control unit, and restart the loop when they finish.
 */
package com.garrinia.desktop.connection

import com.fazecast.jSerialComm.SerialPort
import com.garrinia.desktop.core.DesktopDataHolder
import com.garrinia.desktop.core.DiagnosticRouting
import com.garrinia.desktop.core.DtcParser
import com.garrinia.desktop.core.DtcCodeDTO
import com.garrinia.desktop.core.EcuTargetConfig
import com.garrinia.desktop.core.VehicleManufacturer
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopObdHelper {

    /**
     * Held for a whole write-and-read in sendRawToStream, so replies from the polling loop and
     * from a scan or clear cannot interleave on the stream.
     */
    private val mutex = Mutex()
    private var serialPort: SerialPort? = null
    private var tcpSocket: Socket? = null
    /**
     * The serial and Wi-Fi paths share these two streams, and sendRawToStream reads only them, so
     * the rest of the class does not depend on the transport.
     */
    private var inStream: InputStream? = null
    private var outStream: OutputStream? = null

    /**
     * Kept so that a second startMonitoring call does nothing while the loop runs, and so that
     * stopMonitoring can cancel it.
     */
    private var monitoringJob: Job? = null
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, so polling can be
     * started again after a failure.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        // Each entry reads as "<system name> (<description>)", for example "COM3 (USB Serial
        // Device)". If the library throws while listing ports, an empty list is returned.
        fun getAvailablePorts(): List<String> {
            return try {
                SerialPort.getCommPorts().map { "${it.systemPortName} (${it.descriptivePortName})" }
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Подключение по USB / COM портам
     */
    suspend fun connectSerial(portName: String, baudRate: Int = 38400): Boolean = withContext(Dispatchers.IO) {
        disconnect()
        DesktopDataHolder.log("Подключение к USB/COM порту $portName на скорости $baudRate бод...")

        // Takes back the system name from an entry made by getAvailablePorts: "COM3 (USB Serial
        // Device)" becomes "COM3".
        val cleanName = portName.split(" ")[0]
        // A name that names no port (such as the "no ports" placeholder) fails like a port that
        // does not open.
        val port = try {
            SerialPort.getCommPort(cleanName)
        } catch (e: Exception) {
            DesktopDataHolder.log("Ошибка: Не удалось открыть порт $cleanName")
            return@withContext false
        }
        port.setBaudRate(baudRate)
        // Полублокирующее чтение, таймауты чтения и записи 300 мс
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 300, 300)
        port.setNumDataBits(8)
        port.setNumStopBits(SerialPort.ONE_STOP_BIT)
        port.setParity(SerialPort.NO_PARITY)

        // The fields are set before initElm327 runs, because the init commands go through
        // sendRawToStream, which reads only these fields.
        if (port.openPort()) {
            serialPort = port
            inStream = port.inputStream
            outStream = port.outputStream
            val initSuccess = initElm327()
            if (initSuccess) {
                DesktopDataHolder.isConnected.value = true
                DesktopDataHolder.connectedDeviceName.value = "USB: $cleanName ($baudRate)"
                DesktopDataHolder.log("Успешное подключение к ELM327 через порт $cleanName")
                return@withContext true
            } else {
                disconnect()
                DesktopDataHolder.log("Адаптер не ответил на инициализацию ATZ")
                return@withContext false
            }
        } else {
            DesktopDataHolder.log("Ошибка: Не удалось открыть порт $cleanName")
            return@withContext false
        }
    }

    /**
     * Подключение по Wi-Fi TCP сокету
     */
    suspend fun connectWifi(host: String = "192.168.0.10", port: Int = 35000): Boolean = withContext(Dispatchers.IO) {
        disconnect()
        DesktopDataHolder.log("Подключение по Wi-Fi к $host:$port...")

        try {
            val socket = Socket()
            socket.connect(InetSocketAddress(host, port), 4000) // 4 секунды таймаут сокета
            // Without this limit, a blocking read on the socket could wait forever. With it, a
            // stalled read throws after 2 s, and sendRawToStream turns that into an empty reply.
            socket.soTimeout = 2000
            tcpSocket = socket
            inStream = socket.getInputStream()
            outStream = socket.getOutputStream()

            val initSuccess = initElm327()
            if (initSuccess) {
                DesktopDataHolder.isConnected.value = true
                DesktopDataHolder.connectedDeviceName.value = "Wi-Fi: $host:$port"
                DesktopDataHolder.log("Успешное подключение к Wi-Fi ELM327")
                return@withContext true
            } else {
                disconnect()
                return@withContext false
            }
        } catch (e: Exception) {
            DesktopDataHolder.log("Ошибка подключения Wi-Fi: ${e.message}")
            return@withContext false
        }
    }

    /**
     * The replies to the reset and to the echo, line-feed and header settings are ignored. Only
     * the ATI identification reply decides whether the link counts as connected.
     */
    private suspend fun initElm327(): Boolean {
        delay(300)
        sendRawToStream("ATZ", 1000) // Сброс
        delay(300)
        sendRawToStream("ATE0", 500) // Без эха
        sendRawToStream("ATL0", 300) // Без переводов строки
        sendRawToStream("ATH0", 300) // Без хедеров кадров
        sendRawToStream("ATAT1", 300) // Оптимизация адаптивного тайминга
        val devId = sendRawToStream("ATI", 600) // Версия адаптера
        DesktopDataHolder.log("Адаптер идентифицирован: $devId")
        // A blank reply means nothing answered in time. A "?" is the adapter rejecting the
        // command. Either one fails the connection.
        return devId.isNotBlank() && !devId.contains("?")
    }

    /**
     * Stops polling before closing the streams, so the loop is not left reading a closed link.
     * Every connect calls this first, so any earlier link is closed.
     */
    fun disconnect() {
        stopMonitoring()
        try {
            inStream?.close()
            outStream?.close()
            serialPort?.closePort()
            tcpSocket?.close()
        } catch (_: Exception) {
        }
        // The fields are cleared and the state is reset even when closing threw or nothing was
        // open, so the holder always ends up showing "disconnected".
        serialPort = null
        tcpSocket = null
        inStream = null
        outStream = null
        DesktopDataHolder.isConnected.value = false
        DesktopDataHolder.connectedDeviceName.value = "Не подключено"
        DesktopDataHolder.log("Соединение закрыто")
    }

    /**
     * Отправка сырой команды напрямую через потоки Serial/WiFi с синхронизацией по мьютексу
     */
    suspend fun sendRawToStream(command: String, timeoutMs: Long = 1000): String = mutex.withLock {
        // The switch to the IO dispatcher happens inside the lock, so the blocking reads and
        // writes run off the caller's thread while the lock is still held.
        withContext(Dispatchers.IO) {
            // If there is no open link, every command returns an empty string without throwing,
            // and callers treat that as no answer.
            val out = outStream ?: return@withContext ""
            val input = inStream ?: return@withContext ""

            // Bytes left over from an earlier reply, such as text after a prompt or a late answer,
            // are drained here so they are not read as part of this reply.
            try {
                // 1. Очистка буфера ввода ELM327 перед началом отправки
                while (input.available() > 0) {
                    input.read()
                }

                // 2. Отправка с обрамлением \r (carriage return)
                val cmdBytes = "${command.trim()}\r".toByteArray(Charsets.US_ASCII)
                out.write(cmdBytes)
                out.flush()

                // 3. Интеллектуальное чтение потока до появления приглашения ">"
                val sb = StringBuilder()
                val startTime = System.currentTimeMillis()
                val buf = ByteArray(128)

                // Polls available() rather than blocking on read, pausing 25 ms when nothing has
                // arrived. The reply is whatever arrived before the prompt or before timeoutMs ran
                // out; a timeout returns a partial reply rather than failing.
                while (System.currentTimeMillis() - startTime < timeoutMs) {
                    if (input.available() > 0) {
                        val len = input.read(buf)
                        if (len > 0) {
                            val chunk = String(buf, 0, len, Charsets.US_ASCII)
                            sb.append(chunk)
                            // The read stops at the first chunk that holds the prompt. Anything
                            // after the prompt in that same chunk stays in the result.
                            if (chunk.contains(">")) {
                                break
                            }
                        }
                    } else {
                        delay(25) // Небольшая пауза ожидания данных
                    }
                }

                // Strips the prompt and the leading copy of the command text: the echo that is
                // still on during init, before ATE0 takes effect. A copy inside the reply stays.
                sb.toString()
                    .replace(">", "")
                    .removePrefix(command) // Убираем эхо команды, если эхо не отключено
                    .trim()
            } catch (e: Exception) {
                ""
            }
        }
    }

    /**
     * Запускает фоновый цикл опроса параметров таблицы (Спидометр, Обороты, Расход, Темп и т.д.)
     */
    fun startMonitoring() {
        // Only one polling job runs at a time. A call made while it is active does not restart it.
        if (monitoringJob?.isActive == true) return
        DesktopDataHolder.isMonitoring.set(true)

        monitoringJob = scope.launch {
            DesktopDataHolder.log("Запущен опрос данных реального времени...")
            // The loop ends either when the job is cancelled or when the shared flag is cleared,
            // so stopMonitoring stops it through both routes.
            while (isActive && DesktopDataHolder.isMonitoring.get()) {
                try {
                    // 1. Скорость (0D)
                    val speedResp = sendRawToStream("010D", 350)
                    parseSpeed(speedResp)

                    // 2. Обороты (0C)
                    val rpmResp = sendRawToStream("010C", 350)
                    parseRpm(rpmResp)

                    // 3. Температура ОЖ (05)
                    val tempResp = sendRawToStream("0105", 350)
                    parseTemp(tempResp)

                    // 4. Напряжение борт-сети (ATRV)
                    val voltResp = sendRawToStream("ATRV", 250)
                    // The ATRV reply is published only if it holds a "V", so an empty or timed-out
                    // reply leaves the last voltage shown.
                    if (voltResp.contains("V", ignoreCase = true)) {
                        DesktopDataHolder.voltageFlow.value = voltResp.trim()
                    }

                    // 5. Расчетная нагрузка (04)
                    val loadResp = sendRawToStream("0104", 350)
                    parseEngineLoad(loadResp)

                    // 6. Расчетный массовый расход воздуха (10) -> Транслируем в примерный расход топлива
                    val mafResp = sendRawToStream("0110", 350)
                    parseFuelRate(mafResp)

                    // One cycle sends six commands. With the timeouts above, a cycle takes at most
                    // about 2.1 s when nothing answers.
                    delay(80) // Небольшой кулдаун между циклами
                } catch (e: Exception) {
                    // A failed cycle waits 500 ms and then polls again instead of ending the loop.
                    delay(500)
                }
            }
            DesktopDataHolder.log("Опрос реального времени остановлен")
        }
    }

    /**
     * Cancels without waiting. A command already in progress still finishes under the mutex, and
     * later commands queue behind it.
     */
    fun stopMonitoring() {
        DesktopDataHolder.isMonitoring.set(false)
        monitoringJob?.cancel()
        monitoringJob = null
    }

    /**
     * Продвинутое сканирование всех контроллеров (ECM, ABS/TCS, SRS)
     */
    suspend fun scanAllDtc(mfr: VehicleManufacturer): List<DtcCodeDTO> = withContext(Dispatchers.IO) {
        // Polling is stopped so its commands do not run while the header and protocol are changed
        // for other units. It is restarted in the finally block only if it was running before.
        val wasMonitoring = DesktopDataHolder.isMonitoring.get()
        if (wasMonitoring) stopMonitoring()

        DesktopDataHolder.isScanning.set(true)
        val allErrors = mutableListOf<DtcCodeDTO>()
        DesktopDataHolder.log("=== Начало глубокой диагностики DTC ===")

        try {
            // 1. Двигатель ECM: заголовок запросов 0x7E0
            sendRawToStream("ATSH7E0", 150)

            // Mode 03 returns the stored codes and 07 returns the pending ones, both from the
            // engine unit addressed by 7E0.
            val ecmResp03 = sendRawToStream("03", 1200)
            val ecmResp07 = sendRawToStream("07", 1000)
            allErrors.addAll(DtcParser.parseDtcPayload(ecmResp03, "Двигатель (Текущие)"))
            allErrors.addAll(DtcParser.parseDtcPayload(ecmResp07, "Двигатель (Ожидающие)"))

            // 2. Блок ABS / TCS (Торможение и Стабилизация маршрута)
            val absCfg = DiagnosticRouting.getAbsConfig(mfr)
            DesktopDataHolder.log("Опрос блока ABS (Header: ${absCfg.header})...")

            selectBlock(absCfg)
            // The reply timeout is 1200 ms on CAN and 1500 ms on K-Line.
            val absResp = sendRawToStream(absCfg.readDtcCmd, if (absCfg.isCan) 1200 else 1500)
            allErrors.addAll(DtcParser.parseDtcPayload(absResp, "Тормозная система (ABS/ESP)"))

            // 3. Блок SRS / Airbags (Подушки безопасности / Ремни)
            val srsCfg = DiagnosticRouting.getSrsConfig(mfr)
            DesktopDataHolder.log("Опрос блока SRS (Header: ${srsCfg.header})...")

            selectBlock(srsCfg)
            val srsResp = sendRawToStream(srsCfg.readDtcCmd, if (srsCfg.isCan) 1200 else 1500)
            allErrors.addAll(DtcParser.parseDtcPayload(srsResp, "Подушки безопасности (SRS)"))

            // Возврат к автоопределению протокола, заголовку ECM и сброс фильтра приёма
            sendRawToStream("ATSP0", 300)
            sendRawToStream("ATSH7E0", 150)
            sendRawToStream("ATCRA", 150)
        } catch (e: Exception) {
            DesktopDataHolder.log("Ошибка сканирования DTC: ${e.message}")
        } finally {
            // Runs on success and on failure. If a block threw, the codes collected so far are
            // still deduplicated and published below.
            DesktopDataHolder.isScanning.set(false)
            if (wasMonitoring) startMonitoring()
        }

        // Keeps the first entry for each code. Because engine stored codes are added before
        // pending ones, a code found in both is kept with the stored label.
        val distinct = allErrors.distinctBy { it.code }
        DesktopDataHolder.dtcList.value = distinct
        DesktopDataHolder.log("Диагностика завершена. Найдено кодов: ${distinct.size}")
        return@withContext distinct
    }

    /**
     * Сброс ошибок во всех ECU блоках
     */
    suspend fun clearDtc(mfr: VehicleManufacturer): Boolean = withContext(Dispatchers.IO) {
        val wasMonitoring = DesktopDataHolder.isMonitoring.get()
        if (wasMonitoring) stopMonitoring()
        DesktopDataHolder.log("Сброс кодов неисправностей во всех системах...")

        // 04 goes out under whatever header and protocol the adapter holds now. A scan or clear
        // that finished without throwing leaves them at automatic protocol and 7E0.
        try {
            // 1. Очистка Двигателя (ECM); each block acknowledges with its positive reply, 44 or 54
            val ecmOk = sendRawToStream("04", 1500).contains("44")

            // 2. Очистка ABS
            val absCfg = DiagnosticRouting.getAbsConfig(mfr)
            selectBlock(absCfg)
            val absOk = sendRawToStream(absCfg.clearDtcCmd, 1200).contains("54")

            // 3. Очистка SRS (Airbags)
            val srsCfg = DiagnosticRouting.getSrsConfig(mfr)
            selectBlock(srsCfg)
            val srsOk = sendRawToStream(srsCfg.clearDtcCmd, 1200).contains("54")

            // 4. Восстановление автоопределения протокола, заголовка ECM и фильтра приёма
            sendRawToStream("ATSP0", 300)
            sendRawToStream("ATSH7E0", 150)
            sendRawToStream("ATCRA", 150)

            // A block that timed out returns an empty reply with no "44" or "54". In that case the
            // whole clear reports false, even if the other blocks cleared.
            if (!(ecmOk && absOk && srsOk)) {
                DesktopDataHolder.log("Ошибка сброса: блоки не подтвердили сброс (ECM: $ecmOk, ABS: $absOk, SRS: $srsOk)")
                return@withContext false
            }
            // Only the local list is emptied, once every block has acknowledged; nothing is read
            // back from the vehicle.
            DesktopDataHolder.dtcList.value = emptyList()
            DesktopDataHolder.log("Коды успешно очищены")
            return@withContext true
        } catch (e: Exception) {
            // An exception here returns false without writing to the log. The finally block still
            // restarts polling.
            return@withContext false
        } finally {
            if (wasMonitoring) startMonitoring()
        }
    }

    /**
     * Points the adapter at a block (ABS or SRS) before the scan reads it or the clear clears it.
     */
    private suspend fun selectBlock(cfg: EcuTargetConfig) {
        // Every command sent here adds to the adapter state, so callers must restore the protocol,
        // header and filter once they finish with the blocks.
        if (cfg.isCan) {
            // CAN: протокол 6, заголовок, фильтр приёма и сессия
            sendRawToStream("ATSP6", 300)
            sendRawToStream("ATSH${cfg.header}", 150)
            // A null filter or session command is skipped, so a block with neither gets only the
            // protocol and header settings.
            cfg.filter?.let { sendRawToStream("ATCRA$it", 150) }
            cfg.sessionCmd?.let { sendRawToStream(it, 350) }
        } else {
            // K-Line: протокол 5, заголовок и быстрая инициализация ATFI
            sendRawToStream("ATSP5", 400)
            sendRawToStream("ATSH${cfg.header}", 150)
            sendRawToStream("ATFI", 1200)
            cfg.sessionCmd?.let { sendRawToStream(it, 400) }
        }
    }

    // --- Парсеры реального времени (Mode 01) ---

    private fun parseSpeed(raw: String) {
        // Spaces are removed so the pattern can be found whether or not the adapter spaces its
        // bytes. For example, "41 0D 3C" gives 0x3C = 60 → "60 km/h". A reply without 410D leaves
        // the last value shown.
        val clean = raw.replace(" ", "").uppercase()
        val idx = clean.indexOf("410D")
        if (idx != -1 && clean.length >= idx + 6) {
            val hex = clean.substring(idx + 4, idx + 6)
            val speed = hex.toIntOrNull(16) ?: 0
            DesktopDataHolder.speedFlow.value = "$speed km/h"
        }
    }

    private fun parseRpm(raw: String) {
        val clean = raw.replace(" ", "").uppercase()
        val idx = clean.indexOf("410C")
        if (idx != -1 && clean.length >= idx + 8) {
            val aStr = clean.substring(idx + 4, idx + 6)
            val bStr = clean.substring(idx + 6, idx + 8)
            val a = aStr.toIntOrNull(16) ?: 0
            val b = bStr.toIntOrNull(16) ?: 0
            // PID 0C in quarter RPM: "41 0C 1A F8" gives a = 26, b = 248, (256·26 + 248)/4 = 1726
            // RPM.
            val rpm = (256 * a + b) / 4
            DesktopDataHolder.rpmFlow.value = "$rpm RPM"
        }
    }

    private fun parseTemp(raw: String) {
        val clean = raw.replace(" ", "").uppercase()
        val idx = clean.indexOf("4105")
        if (idx != -1 && clean.length >= idx + 6) {
            val hex = clean.substring(idx + 4, idx + 6)
            // The byte is offset by 40: 0x7B = 123 → 83 °C.
            val temp = (hex.toIntOrNull(16) ?: 40) - 40
            DesktopDataHolder.coolantTempFlow.value = "$temp °C"
        }
    }

    private fun parseEngineLoad(raw: String) {
        val clean = raw.replace(" ", "").uppercase()
        val idx = clean.indexOf("4104")
        if (idx != -1 && clean.length >= idx + 6) {
            val hex = clean.substring(idx + 4, idx + 6)
            // Integer scaling to percent: 0x80 = 128 → 12800/255 = 50 %.
            val load = ((hex.toIntOrNull(16) ?: 0) * 100) / 255
            DesktopDataHolder.engineLoadFlow.value = "$load %"
        }
    }

    private fun parseFuelRate(raw: String) {
        // Расход воздуха MAF (г/с) -> примерный расход топлива L/h
        val clean = raw.replace(" ", "").uppercase()
        val idx = clean.indexOf("4110")
        if (idx != -1 && clean.length >= idx + 8) {
            val aStr = clean.substring(idx + 4, idx + 6)
            val bStr = clean.substring(idx + 6, idx + 8)
            val a = aStr.toIntOrNull(16) ?: 0
            val b = bStr.toIntOrNull(16) ?: 0
            // "41 10 01 F4" gives (256·1 + 244)/100 = 5.0 g/s, which the next step turns into
            // 18000/12054 ≈ 1.5 L/h.
            val maf = (256.0 * a + b) / 100.0 // грамм/с

            // Литры в час: (MAF * 3600) / 12054, где 12054 = 14.7 * 820
            val fuelRate = (maf * 3600.0) / 12054.0
            DesktopDataHolder.fuelRateFlow.value = "%.1f L/h".format(fuelRate)

            // Расчет расхода литров на 100 км
            val speedStr = DesktopDataHolder.speedFlow.value.split(" ")[0]
            val speed = speedStr.toDoubleOrNull() ?: 0.0
            // At 5 km/h or less the per-100 km figure keeps its last value. At 60 km/h and 1.49
            // L/h it shows 2.5 L/100km.
            if (speed > 5.0) {
                val per100km = (fuelRate / speed) * 100.0
                DesktopDataHolder.fuel100kmFlow.value = "%.1f L/100km".format(per100km)
            }
        }
    }
}
