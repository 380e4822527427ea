/*
 * Holds the shared timestamp format that AppLogger puts before each message.
 */
@file:JvmName("AppDebugKt")

package com.zaltaria.util

import java.text.SimpleDateFormat

internal val timeFormat = SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS: ")
