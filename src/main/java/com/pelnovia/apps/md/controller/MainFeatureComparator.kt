package com.pelnovia.apps.md.controller

import kotlin.reflect.KProperty1

/** selects the URI by which feature invokers are sorted  */
internal object MainFeatureComparator : KProperty1<FeatureInvoker, String> by FeatureInvoker::featureUri

private val FeatureInvoker.featureUri: String get() = getURI()
