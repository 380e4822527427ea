/*
 * Builds right-click context menus for the GUI. One shared mouse listener is attached to
 * components through listenForPopupClicks. On a popup trigger it takes its targets from the
 * nearest ContextPopupable ancestor, or failing that from a label's or text component's own text,
 * wraps them in a general MDActionContext and fills a new popup. addStandardActions adds actions
 * for a single selected account, currency, reminder, report spec, transaction or syncable item,
 * then clipboard entries, a debug XML viewer and actions from every loaded module, and finally
 * trims a trailing separator. Double-clicks are passed to the ancestor's doubleClicked handler.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AddressBookEntry
import com.zaltaria.pelnovia.model.Budget
import com.zaltaria.pelnovia.model.BudgetItem
import com.zaltaria.pelnovia.model.CurrencySnapshot
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.util.AppDebug
import com.zaltaria.util.copyToClipboard
import com.zaltaria.util.ellipsify
import com.zaltaria.util.getNullIfBlank
import com.zaltaria.util.getNullIfEmpty
import com.pelnovia.apps.md.controller.ActionContextType
import com.pelnovia.apps.md.controller.MDActionContext
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.addNonDuplicatingSeparator
import com.pelnovia.awt.getAllAncestors
import com.pelnovia.awt.removeTrailingSeparator
import java.awt.Component
import java.awt.Toolkit
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JCheckBoxMenuItem
import javax.swing.JLabel
import javax.swing.JPopupMenu
import javax.swing.text.JTextComponent

class MDActionManager(private var mdGUI: PelnoviaGUI) {
    private val strings = mdGUI.strings

	/**
	 * One instance is shared by every component passed to listenForPopupClicks, so it keeps no
	 * per-component state and works everything out from the event source.
	 */
	private val contextMenuMouseListener = object : MouseAdapter() {
        private fun findPopupable(eventSource: Component): ContextPopupable? {
            // Returns the first element of getAllAncestors that implements ContextPopupable, or
            // null when there is none.
            return eventSource.getAllAncestors().firstNotNullOfOrNull { it as? ContextPopupable }
        }

		override fun mousePressed(e: MouseEvent) {
			if (AwtUtil.isPopupTrigger(e)) {
				e.consume()
				val component = e.source as? Component ?: return
				val popupable = this.findPopupable(component)
				// Targets come from the popupable if it returns a non-empty list, else from the
				// source's own text; if both fail, no menu is shown. Example: a right-click on a
				// JLabel reading "Total" with no popupable ancestor gives targets ["Total"], so
				// the menu holds only a copy entry.
				val targets = popupable?.getContextMenuTargets(component, e.point).getNullIfEmpty() ?: getDefaultContextMenuTargets(component) ?: return
				val context = MDActionContext(this@MDActionManager.mdGUI, ActionContextType.general, targets)
				val popup = JPopupMenu()
				this@MDActionManager.addStandardActions(popup, context)
				popup.show(component, e.x, e.y)
			}
		}

		override fun mouseReleased(event: MouseEvent) {
			// The trigger test runs on release as well as press, but release only consumes the
			// event, so a trigger seen on release opens no menu here.
			if (AwtUtil.isPopupTrigger(event)) {
				event.consume()
			} else if (AwtUtil.isDoubleClick(event)) {
				event.consume()
				val component = event.source as? Component ?: return
				// Nothing happens when no ContextPopupable ancestor exists.
				this.findPopupable(component)?.doubleClicked(component, event.point)
			}
		}
    }


	/** Adds the standard Pelnovia actions to the menu. */
	fun addStandardActions(menu: JPopupMenu, context: MDActionContext) {
        val items = mutableSetOf(context.items)
		val accts = context.accounts
		val txns = context.transactions
		val currs = context.itemsOfType<CurrencyType>()
		val allSyncableItems = context.items.filterIsInstance<PelnoviaSyncableItem>()

		// In graph and report contexts the balance-adjust action is left out.
		val isGraphReport = context.type == ActionContextType.graph || context.type == ActionContextType.report
		val currentFrame = AwtUtil.getFrame(context.component)

		// Go through the selected accounts and add the menu items
		if (accts.size == 1) {
			// Account actions appear only when exactly one account is selected; a multi-account
			// selection gets none.
			val acct = accts.first()
			val isCat = acct.accountType.isCategory
			menu.add(MDAction.make(strings.open_new_win).callback {
				mdGUI.showObject(acct as PelnoviaSyncableItem, true, context.component)
			})
			menu.addNonDuplicatingSeparator()
			if (isCat) {
				menu.add(MDAction.make(strings.edit_category___).callback {
					// The editor is anchored to the context component when one is set, otherwise
					// to the enclosing frame.
					mdGUI.editAccount(acct, context.component ?: currentFrame)
				})
			} else {
				menu.add(MDAction.make(strings.edit_acct___).callback {
					mdGUI.editAccount(acct, context.component ?: currentFrame)
				})
			}
			if (acct.accountType == Account.AccountType.SECURITY) {
				menu.add(MDAction.make(strings.sec_edit_security).callback { mdGUI.editCurrency(acct.currencyType) })
			}

			if (context.type == ActionContextType.account_list) {
				menu.add(MDAction.make(strings.create_acct).callback {
					mdGUI.createAccount(acct, AccountListType.accounts.newAccountTypesArray, context.component)
				})
			} else if (context.type == ActionContextType.category_list) {
				menu.add(MDAction.make(strings.create_cat).callback {
					mdGUI.createAccount(acct, AccountListType.categories.newAccountTypesArray, context.component)
				})
			}

			if (acct.accountType != Account.AccountType.SECURITY && !isCat && !isGraphReport) {
				menu.add(MDAction.make(strings.adjust_acct_balance).callback { mdGUI.adjustAccountBalance(acct, currentFrame) })
			}
			// Only accounts eligible for net worth, and only in the account list, get the toggle.
			if (context.type == ActionContextType.account_list && acct.isAccountNetWorthEligible) {
				// only offered from the accounts list panel
				val netWorthToggleItem = JCheckBoxMenuItem(MDAction.make(strings.include_acct_nw_calcs)
						.selected(acct.includeInNetWorth).callback {
							// Flips the account's value at click time rather than the value
							// captured when the menu was built, then syncs the change.
							acct.includeInNetWorth = !acct.includeInNetWorth
							acct.syncItem()
						})
				// Asks the menu item UI to keep the popup open after a click, so the tick changes
				// in place.
				netWorthToggleItem.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
				menu.add(netWorthToggleItem)
			}

			// This helper skips adding a separator if one is already last, so empty sections don't
			// leave doubled lines.
			menu.addNonDuplicatingSeparator()
			menu.add(MDAction.make(if (isCat) strings.delete_cat___ else strings.delete_acct___).callback {
				mdGUI.deleteAccount(acct, currentFrame)
			})
		}

		// Go through the selected currencies and add the menu items
		if (currs.size == 1) {
			val curr = currs.first()
			val isSecurity = curr.currencyType == CurrencyType.Type.SECURITY
			// Securities and plain currencies share the editCurrency action and differ only in the
			// label.
			menu.add(MDAction.make(if (isSecurity) strings.sec_edit_security else strings.edit_currency).callback { mdGUI.editCurrency(curr) })
		}

        // Go through the selected reminders and add the menu items
        val reminders = context.itemsOfType<Reminder>()
        if (reminders.size == 1) {
            EditRemindersWindow.addActions(menu, reminders.first(), context, mdGUI)
        }

		// ReportSpecs
		val reportSpecs = context.itemsOfType<ReportSpec>()
		if (reportSpecs.size == 1) {
            val reportSpec = reportSpecs.first()
			// Open actions are left out when the menu is shown from a graph or report context.
			if (context.type != ActionContextType.graph && context.type != ActionContextType.report) {
				menu.add(MDAction.make(strings.open_new_win).callback {
					mdGUI.open(reportSpec, OpenInSetting.newWindow, true, context.component)
				})
				menu.add(MDAction.make(strings.open_in_current_window).callback {
					mdGUI.open(reportSpec, OpenInSetting.currentWindow, true, context.component)
				})
				menu.add(MDAction.make(strings.open_in_mini_window).callback {
					mdGUI.open(reportSpec, OpenInSetting.miniWindow, true, context.component)
				})
			}
		}

        // Transactions
        if (txns.size == 1) {
            val txn = txns.first()
            menu.add(MDAction.make(strings.open_new_win).callback {
                mdGUI.showObject(txn as PelnoviaSyncableItem, true, context.component)
            })
        }

        // Add generic actions applying to all SyncableItem objects
		if (allSyncableItems.size == 1) {
            // This block runs only when the whole selection holds one syncable item; one account
            // plus one transaction gives two, so no sidebar entry is added.
            val singleItem = allSyncableItems.first()

			// Budgets
            if (singleItem is Budget) {
                menu.add(MDAction.make(strings.open_new_win).callback {
                    mdGUI.showObject(singleItem, true, context.component)
                })
            }

			// Add/remove from Sidebar
			menu.addNonDuplicatingSeparator()
			if (singleItem.showInSidebar) {
				menu.add(MDAction.make(strings.remove_from_sidebar).callback {
					singleItem.showInSidebar = false
					// Preference listeners are notified after the flag changes so that views
					// depending on preferences can refresh.
					mdGUI.preferences.firePreferencesUpdated()
				})
			} else if (context.canShowAddToSidebar(singleItem)) {
				menu.add(MDAction.make(strings.add_to_sidebar).callback {
					singleItem.showInSidebar = true
					mdGUI.preferences.firePreferencesUpdated()
				})
			}
		}

		// Copy to clipboard
		addCopyToClipboardActions(menu, context)
        
        // For debug builds, allow the developer to view the XML
		if (AppDebug.DEBUG.isEnabled && allSyncableItems.size == 1) {
			// The raw-details view is offered only in debug builds, and never from a register
			// context.
			if (context.type != ActionContextType.register) {
				menu.add(MDAction.make(strings.show_xml).callback { mdGUI.showRawItemDetails(allSyncableItems.first(), context.component) })
			}
		}

		// Module actions come after all standard ones, in the order of loadedModules.
		for (extension in this.mdGUI.main.loadedModules) {
			for (extensionAction in extension.getActionsForContext(context)) {
				menu.add(extensionAction)
			}
		}

        // Removes a separator left at the end by sections that added nothing after it.
        menu.removeTrailingSeparator()
	}

	/** Attach context menu to the component to popup on mouse trigger */
	fun listenForPopupClicks(component: Component) {
        component.addMouseListener(this.contextMenuMouseListener)
    }

	private fun getDefaultContextMenuTargets(source: Component): List<Any>? {
		val text = when (source) {
			is JTextComponent -> source.text
			is JLabel -> source.text
			else -> null
		}
		// Null or blank text yields null, which makes the listener show no menu.
		return text.getNullIfBlank()?.let { listOf(it) }
    }

	private fun getClipboardString(item: PelnoviaSyncableItem): String? {
		return when (item) {
            is Budget -> item.name
            is Account -> item.fullAccountName
			is AbstractTxn -> {
				// A transaction with more than one other side shows the split label; otherwise the
				// other side's full name is used, which requires otherSideAccount to be non-null.
				val catString = if (item.otherTxnCount > 1) strings.split_label else item.otherSideAccount!!.fullAccountName
				val dateString = this.mdGUI.preferences.shortDateFormatter.format(item.dateInt)
				"$dateString ${item.parentTxn.description} $catString ${item.account.currencyType.formatSemiFancy(item.value, this.mdGUI.preferences.decimalChar)}"
			}
			is AddressBookEntry -> item.name
			is BudgetItem -> null
            is CurrencyType -> item.name
            is CurrencySnapshot -> "${item.dateInt} ${item.rate}"
			is Reminder -> item.description
            is ReportSpec -> item.toString()
            else -> item.syncInfo.writeToString()
        }
    }

	/**
	 * Budgets and report specs have clipboard strings but are not copyable here, so they get no
	 * copy entry.
	 */
	private fun isCopyable(item: PelnoviaSyncableItem) = when (item) {
        is Account, is AbstractTxn, is AddressBookEntry, is CurrencyType, is CurrencySnapshot, is Reminder -> true
        else -> false
    }

	/**
	 * One item gives copy_x with {x} replaced by its clipboard string, or null if it has none;
	 * several give copy_n_items, so three items put "3" in place of {number}.
	 */
	private fun getCopyClipboardTitle(items: List<PelnoviaSyncableItem>): String? {
		if (items.isEmpty()) {
			return null
		} else if (items.size == 1) {
			val itemString = getClipboardString(items[0])?: return null
			return this.strings.copy_x.replace("{x}", itemString)
		} else {
			return this.strings.copy_n_items.replace("{number}", items.size.toString())
		}
	}

	/** Adds menu items to copy the items, or a custom list of strings, to the clipboard. */
	private fun addCopyToClipboardActions(menu: JPopupMenu,
									  context: MDActionContext,
									  items: List<Any> =  context.items): Boolean {
		// NOTE: Return value of true if an item was added 

		var addedItem = false
        // Records text already offered so that string targets repeating it are skipped.
        val addedStrings = mutableSetOf<String>()

		// Start with the selected syncable items
        menu.addNonDuplicatingSeparator()
		val mdItems = items.filterIsInstance<PelnoviaSyncableItem>().filter(this::isCopyable)
		if (mdItems.isNotEmpty()) {
			// Writes one line per item and drops items with no string; if the joined text is
			// blank, the selection is copied without text.
			val stringValue = mdItems.mapNotNull(this::getClipboardString)
								.joinToString("\n")
								.trim()
								.getNullIfBlank()
			if (stringValue != null) {
				addedStrings.add(stringValue)
            }

			menu.add(MDAction.make(getCopyClipboardTitle(mdItems)).callback {
				val clipboard = Toolkit.getDefaultToolkit().systemClipboard
				// The clipboard content carries both the item objects and their joined text.
				clipboard.setContents(MDSelection(mdItems, stringValue), null)
			})

			addedItem = true
		}

		// Then any selected string values
		val stringItems = items.filterIsInstance<String>().filter {!it.isBlank() }
		// Only the first five non-blank strings are considered, and a skipped duplicate still
		// counts toward those five.
		stringItems.take(5).forEach {
			val stringToCopy = it.trim()
			if (!addedStrings.contains(stringToCopy)) {
				addedStrings.add(stringToCopy)

				// The label shows at most 35 characters plus an ellipsis, but the full trimmed
				// string is what gets copied; a 50-character string is labelled with its first 35.
				val stringToShow = if (stringToCopy.length <= 35) stringToCopy else stringToCopy.substring(0, 35).ellipsify
				menu.add(MDAction.make(this.mdGUI.strings.copy_x.replace("{x}", stringToShow)).callback {
					stringToCopy.copyToClipboard()
				})

				addedItem = true
			}
		}

		return addedItem
	}

    /** Creates a standard menu from standard and extension-provided actions. */
	fun buildContextMenu(context: MDActionContext): JPopupMenu {
        // Each call builds a new menu, so menus never share items.
        val menu = JPopupMenu()
		this.addStandardActions(menu, context)
        return menu
	}
}
