package com.pelnovia.apps.md.controller

/**
 * The user interface area that most recently handled user input.
 */
enum class ActionContextType {
    /**
     * Renaming a constant changes the string its name() and valueOf() use.
     */
    general,
    account_list,
    category_list,
    sidebar,
    reconcile,
    edit_splits,
    home_search,
    report,
    graph,
    budget,
    register,
    invest_register,
    security_register,
    loan_register,
    cleanup
}
