package com.garrinia.desktop.core

/**
 * parser turns the raw response text into the displayed value; targetHeader (ATSH) defaults to 7E0,
 * expectedResponseHeader is the ATCRA receive filter and sessionCmd an optional session command.
 */
data class DesktopPidDefinition(
    val code: String,
    val title: String,
    val unit: String,
    val category: PidCategory,
    val targetHeader: String = "7E0",
    val expectedResponseHeader: String? = null,
    val sessionCmd: String? = null,
    val parser: (String) -> String
)
