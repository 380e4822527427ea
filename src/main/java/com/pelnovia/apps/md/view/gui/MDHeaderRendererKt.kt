@file:JvmName("MDHeaderRendererKt")

package com.pelnovia.apps.md.view.gui

import java.awt.BasicStroke

/** Stroke used to draw the header dividers */
val dividerStroke = BasicStroke(1f)
