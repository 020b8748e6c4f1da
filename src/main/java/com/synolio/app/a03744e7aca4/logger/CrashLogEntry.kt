package com.synolio.app.a03744e7aca4.logger

/**
 * Represents a single crash log file on disk, parsed into structured fields.
 */
data class CrashLogEntry(
    val fileName: String,
    val timestamp: String,
    val deviceBrand: String,
    val deviceModel: String,
    val osVersion: String,
    val appVersionName: String,
    val appVersionCode: Int,
    val threadName: String,
    val stackTrace: String,
    val rawContent: String,
)
