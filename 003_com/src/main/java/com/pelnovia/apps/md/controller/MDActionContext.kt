package com.pelnovia.apps.md.controller

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.pelnovia.apps.md.view.PelnoviaUI
import java.awt.Component
import kotlin.reflect.KClass

/**
 * A collection of information about the current state of the UI when a user
 * performs an action. This is a set of components for the selected items
 * in the UI, the user interface area that was used to perform the action and the
 * UI object that is most appropriate to handle the action.
 */
class MDActionContext @JvmOverloads constructor(
    val appGUI: PelnoviaUI,
    val type: ActionContextType,
    val items: List<PelnoviaSyncableItem>,
    val component: Component? = null,
    val contextObject: PelnoviaSyncableItem? = null,
    val dateRange: DateRange? = null
) {
    /**
     * Computed once at construction, keeping the order of items; later changes to a mutable list
     * passed as items are not reflected here.
     */
    val transactions: List<AbstractTxn> = itemsOfType(AbstractTxn::class)
    val accounts: List<Account> = itemsOfType(Account::class)

    // the other (non-AbstractTxn or Account) objects in items list
    val otherObjects: List<PelnoviaSyncableItem> = nonAccountOrTxnItems()

    /**
     * Filter current selections for objects of the specified class.
     */
    fun <T : Any> itemsOfType(itemClass: KClass<T>): List<T> {
        // isInstance also matches subclasses, so the cast after the filter cannot fail.
        return items.filter{itemClass.java.isInstance(it)}.map{itemClass.java.cast(it)}
    }

    fun nonAccountOrTxnItems(): List<PelnoviaSyncableItem> {
        // Complements transactions and accounts, so the three lists together cover every item.
        return items.filter{it !is AbstractTxn}.filter{it !is Account}
    }
}
