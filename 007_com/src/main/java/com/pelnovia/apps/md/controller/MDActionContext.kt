package com.pelnovia.apps.md.controller

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Budget
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.view.PelnoviaUI

import java.awt.Component

import kotlin.reflect.KClass

/**
 * Represents the context when the action is being filtered (for example, the current selected items and object being edited)
 */
class MDActionContext @JvmOverloads constructor(
    val appGUI: PelnoviaUI,
    val type: ActionContextType,
    items: List<Any>,
    val component: Component? = null,
    val contextObject: PelnoviaSyncableItem? = null,
    val dateRange: DateRange? = null
) {
    // special case here to allow clients to pass in a list which contains the ROOT account
    val items = items.filterNot { (it as? Account)?.getAccountType() == Account.AccountType.ROOT }
    /**
     * Property initializers run in declaration order, so these read the already filtered items and
     * never contain the ROOT account.
     */
    val transactions = itemsOfType(AbstractTxn::class)
    val accounts = itemsOfType(Account::class)

    /**
    Helper to return the items in the given class type, if any are found
     */
    fun <T : Any> itemsOfType(itemClass: KClass<T>): List<T> {
        // filterIsInstance also matches subclasses, so every concrete transaction type lands in
        // the transactions list.
        return items.filterIsInstance(itemClass.java)
    }

    /**
     * @return the text representation of this object
     * Mostly used for debug output (when dragging, etc)
     */
    override fun toString(): String {
        return AppDebug.ALL.stringForObject(this)
    }

    /**
     * @return if Add To Sidebar should be shown for the given item
     */
    fun canShowAddToSidebar(item: PelnoviaSyncableItem): Boolean {
        return if (item is Account) {
            // Securities are always excluded; other categories qualify only when the context is
            // the category list.
            if (item.accountType == Account.AccountType.SECURITY) {
                // don't show for securities
                false
            } else if (item.accountType.isCategory && type != ActionContextType.category_list) {
                // only show for categories from the category list
                false
            } else {
                // all other accounts OK
                true
            }
        } else if (item is Budget || item is ReportSpec) {
            // budgets and reports
            true
        } else {
            // I'm not saying the other types don't belong on the sidebar
            // but most things can be accessed some other way
            false
        }
    }
}
