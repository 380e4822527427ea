/*
 * Orders extension entries alphabetically by display name, lowercased with the root locale, so
 * that case and the user's locale do not affect the order.
 */
package com.pelnovia.apps.md.view.gui

import java.util.Locale
import kotlin.comparisons.compareValues

class ExtensionInfoComparator : Comparator<MainMenu.ExtensionInfo>  {

    override fun compare(a: MainMenu.ExtensionInfo, b: MainMenu.ExtensionInfo): Int {
        return compareValues(a.ext.displayName.lowercase(Locale.ROOT),
                b.ext.displayName.lowercase(Locale.ROOT))
    }
}
