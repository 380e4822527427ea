/*
 * Declares clipboard data flavors for syncable item lists and their text form, keyed by MIME type.
 */
@file:JvmName("MDActionManagerKt")

package com.pelnovia.apps.md.view.gui

import java.awt.datatransfer.DataFlavor

val pelnoviaObjectListDataFlavor = DataFlavor("application/pelnovia-syncable-items", "Pelnovia Item List")
val pelnoviaObjectTextDataFlavor = DataFlavor("text/pelnovia-syncable-items", "Pelnovia Item Records")
