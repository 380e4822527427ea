/*
 * Builds the right-click popup menu for a selection. buildContextMenu makes an empty JPopupMenu
 * and passes it to addStandardActions, which adds entries based on what the context holds. Account
 * entries appear only when exactly one account is selected, and report entries only when exactly
 * one ReportSpec is. Each loaded module's actions for the context are then appended. Entries run
 * their callbacks later, using the account, context and frame captured at build time, and sidebar
 * entries flip the item's showInSidebar flag and then call firePreferencesUpdated.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.ReportSpec
import com.zaltaria.util.AppDebug
import com.pelnovia.apps.md.controller.ActionContextType
import com.pelnovia.apps.md.controller.MDActionContext
import com.pelnovia.awt.AwtUtil

import javax.swing.JPopupMenu

class MDActionManager(private var mdGUI: PelnoviaGUI) {
    private val strings = mdGUI.strings

    fun addStandardActions(menu: JPopupMenu, context: MDActionContext) {
        val accts = context.accounts
        val txns = context.transactions

        // Resolved once, before any entry is added. Every callback that needs a parent window
        // captures it: adjust and delete always use it, and edit uses it when context.component is
        // null.
        val currentFrame = AwtUtil.getFrame(context.component)

        // Account entries need exactly one selected account; zero or several selected accounts add
        // none here.
        when (accts.size) {
            1 -> {
                val acct = accts.first()
                val isCat= acct.accountType.isCategory

                menu.add(MDAction.make(strings.open_new_win).callback {
                    mdGUI.selectAccountNewWindow(acct)
                })
                // A hidden non-category account gets this entry from any menu, but a hidden
                // category gets it only in the category list. A hidden category right-clicked in
                // the account list gets no add entry.
                if (
                    !acct.showInSidebar &&
                    (!acct.accountType.isCategory || context.type == ActionContextType.category_list)
                ) {
                    menu.add(MDAction.make(strings.add_to_sidebar).callback {
                        acct.showInSidebar = true
                        mdGUI.preferences.firePreferencesUpdated()
                    })
                }

                menu.addSeparator()

                if (isCat) {
                    menu.add(MDAction.make(strings.edit_category___).callback {
                        mdGUI.editAccount(acct, context.component ?: currentFrame)
                    })
                } else {
                    menu.add(MDAction.make(strings.edit_acct___).callback {
                        mdGUI.editAccount(acct, context.component ?: currentFrame)
                    })
                }


                // Security accounts also get an entry that edits their currency type rather than
                // the account.
                if (acct.accountType == Account.AccountType.SECURITY) {
                    menu.add(MDAction.make(strings.sec_edit_security).callback {
                        mdGUI.editCurrency(acct.currencyType)
                    })
                }

                // The new-account entry takes its type list from the list the menu came from.
                // Sidebar and other context types get no create entry.
                if (context.type == ActionContextType.account_list) {
                    menu.add(MDAction.make(strings.create_acct).callback {
                        mdGUI.createAccount(
                            acct,
                            AccountListType.accounts.newAccountTypesArray,
                            context.component
                        )
                    })
                } else if (context.type == ActionContextType.category_list) {
                    menu.add(MDAction.make(strings.create_cat).callback {
                        mdGUI.createAccount(
                            acct,
                            AccountListType.categories.newAccountTypesArray,
                            context.component
                        )
                    })
                }
                menu.add(MDAction.make(strings.adjust_acct_balance).callback {
                    mdGUI.adjustAccountBalance(acct, currentFrame)
                })

                menu.addSeparator()

                // This requires showInSidebar to be true and the add entry above requires it to be
                // false, so an account never shows both.
                if (acct.showInSidebar) {
                    menu.add(MDAction.make(strings.remove_from_sidebar).callback {
                        acct.showInSidebar = false
                        mdGUI.preferences.firePreferencesUpdated()
                    })
                }

                // The wording differs for categories, but both cases call the same deleteAccount.
                menu.add(MDAction.make(if (isCat) strings.delete_cat___ else strings.delete_acct___).callback {
                    mdGUI.deleteAccount(acct, currentFrame)
                })

                // Sidebar menus show the raw details entry only while debug is enabled; every
                // other context type always shows it.
                if (AppDebug.DEBUG.isEnabled || context.type != ActionContextType.sidebar) {

                    menu.addSeparator()

                    menu.add(MDAction.make(strings.show_xml).callback {
                        mdGUI.showRawItemDetails(acct, context.component)
                    })
                }
            }
            2 -> {

            }
        }

        // Report specs are picked out of the context by type and follow the same exactly-one rule
        // as accounts.
        val reportSpecs = context.itemsOfType(ReportSpec::class)
        when (reportSpecs.size) {
            1 -> {
                val reportSpec = reportSpecs.first()

                menu.add(MDAction.make(strings.open_new_win).callback {
                    mdGUI.showReport(reportSpec, currentFrame)
                })

                // Exactly one sidebar toggle is added, depending on the current flag.
                if (reportSpec.showInSidebar) {
                    menu.add(MDAction.make(strings.remove_from_sidebar).callback {
                        reportSpec.showInSidebar = false
                        mdGUI.preferences.firePreferencesUpdated()
                    })
                } else {
                    menu.add(MDAction.make(strings.add_to_sidebar).callback {
                        reportSpec.showInSidebar = true
                        mdGUI.preferences.firePreferencesUpdated()
                    })
                }
            }
            2 -> {
            }
        }

        when (txns.size) {
            1 -> {
            }
            2 -> {}
        }

        // let loaded extensions contribute their own actions for this context
        val module = mdGUI.main.loadedModules
        // Module actions always follow the standard entries, in the order loadedModules iterates.
        module.forEach { extension ->
            extension.getActionsForContext(context).forEach {
                menu.add(it)
            }
        }
    }


    /**
     * Each call returns a new menu, so nothing carries over between right-clicks.
     */
    fun buildContextMenu(context: MDActionContext): JPopupMenu {
        val menu = JPopupMenu()
        addStandardActions(menu, context)
        return menu
    }
}
