package com.pelnovia.apps.md.view.gui.select

/**
 * Mode for the list selection.
 */
enum class AccountSelectListMode {
    /**
     * The default mode by account.
     */
    MODE_ACCOUNT,

    /**
     * The mode by type.
     */
    MODE_TYPE,

    /**
     * Mode that is both.
     */
    MODE_ALL_ACCOUNTS
}
