/*
 * Wraps a string, a list of syncable items, or both, for clipboard transfer. The offered flavors
 * are fixed at construction. The plain string flavor is offered only when the string is not blank,
 * and the two item flavors are offered only when the list is non-empty.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.util.getNullIfBlank
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/**
 * A simple class to move objects around using the copy/paste mechanism.
 */
class MDSelection(
    val selectedItems: List<PelnoviaSyncableItem>? = null,
    val string: String? = null
) : Transferable {
    val flavors: Array<DataFlavor> = ArrayList<DataFlavor>().run {
        val nullIfBlank = string.getNullIfBlank()
        if (nullIfBlank != null) {
            add(DataFlavor.stringFlavor)
        }
        val list = selectedItems
        if (list != null && list.isNotEmpty()) {
            add(pelnoviaObjectListDataFlavor)
            add(pelnoviaObjectTextDataFlavor)
        }
        toTypedArray()
    }

    override fun getTransferDataFlavors() = flavors
    override fun isDataFlavorSupported(flavor: DataFlavor?) = flavor != null && flavors.contains(flavor)
    override fun getTransferData(flavor: DataFlavor): Any {
        when (flavor) {
            DataFlavor.stringFlavor -> return string ?: ""
            pelnoviaObjectListDataFlavor -> return selectedItems ?: emptyList<PelnoviaSyncableItem>()
            // Items are serialized one per line through their sync info, and a null list gives an
            // empty string.
            pelnoviaObjectTextDataFlavor -> {
                val items = selectedItems ?: return ""
                return items.map { it.syncInfo.writeToString() }.joinToString("\n")
            }
        }
        // Unrecognized flavors return a placeholder string instead of throwing.
        return "??"
    }
}
