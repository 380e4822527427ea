@file:JvmName("ReportSpecKt")

package com.zaltaria.pelnovia.model

/** Reports that are only available when debugging is enabled */
private val DEBUG_REPORT_IDS : Set<ReportSpec.ReportGenerator> = emptySet()

/**
 * Listed generators are hidden by reportTypeForID unless debugging is enabled.
 */
internal fun ReportSpec.ReportGenerator.isDebugOnly() = DEBUG_REPORT_IDS.contains(this)
