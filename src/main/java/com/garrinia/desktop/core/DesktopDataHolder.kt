/*
 * Holds the app's shared state in one process-wide singleton: connection and monitoring flags, the
 * chosen manufacturer, display strings for live readings, trouble-code and parameter lists, and a
 * rolling log. The StateFlows let observers collect updates. The AtomicBooleans are thread-safe
 * flags that send no notifications.
 */
package com.garrinia.desktop.core

import java.time.LocalTime
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow

object DesktopDataHolder {
    val isConnected = MutableStateFlow(false)
    val isMonitoring = AtomicBoolean(false)
    val isScanning = AtomicBoolean(false)
    
    val selectedManufacturer = MutableStateFlow(VehicleManufacturer.AUTO_DETECT)
    val connectedDeviceName = MutableStateFlow("Не подключено")
    
    val connectionLog = MutableStateFlow<List<String>>(emptyList())
    
    val speedFlow = MutableStateFlow("-- km/h")
    val rpmFlow = MutableStateFlow("-- RPM")
    val coolantTempFlow = MutableStateFlow("-- °C")
    val voltageFlow = MutableStateFlow("-- V")
    val engineLoadFlow = MutableStateFlow("-- %")
    val fuelRateFlow = MutableStateFlow("-- L/h")
    val fuel100kmFlow = MutableStateFlow("-- L/100km")
    
    val dtcList = MutableStateFlow<List<DtcCodeDTO>>(emptyList())
    val parametersList = MutableStateFlow<List<SupportedPid>>(emptyList())

    // Appends a timestamped line, dropping the oldest entry once the log grows past 200
    fun log(msg: String) {
        val updated = connectionLog.value.toMutableList()
        // The check runs before the add, so the log settles at 201 entries: at 201 one entry is
        // removed and one is added.
        if (updated.size > 200) updated.removeAt(0)
        // take(8) cuts LocalTime's text to at most hours, minutes and seconds, which drops
        // fractional seconds.
        updated.add("[${LocalTime.now().toString().take(8)}] $msg")
        // Assigning a new list, not mutating the old one in place, is what makes the StateFlow
        // emit to collectors.
        connectionLog.value = updated
    }
}
