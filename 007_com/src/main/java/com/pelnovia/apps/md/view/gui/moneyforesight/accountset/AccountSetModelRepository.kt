/*
 * Persists account sets as JSON in a parameter of the open account book's root account. The view
 * model created here holds the working list: a listener saves the whole list on every property
 * change, and onAccountBookOpened loads the saved list and resets the view model with it. Loading
 * and saving both do nothing when no account book is open.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zaltaria.pelnovia.model.AccountBook
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil
import java.util.stream.Stream

/**
 *
 * A place to persist data that the [AccountSetController] alters.
 *
 * This simply provides the Gson serialization/deserialzation and will save the [AccountSetModel]
 * list when requested by the [accountSetViewModel].
 */
class AccountSetModelRepository(
     val featureModuleContext: FeatureModuleContext,
    val gson: Gson) {

    val accountSetViewModel = AccountSetViewModel()

    init {
        // Registered at construction, so every property change rewrites the full JSON list rather
        // than a delta.
        accountSetViewModel.addPropertyChangeListener { save() }
    }

    @Synchronized
    fun onAccountBookOpened() {
        // With no open book the method returns and the view model keeps its current data.
        val currentAccountBook = featureModuleContext.currentAccountBook ?: return

        val accountBook = currentAccountBook
        val accountSetModels = loadSavedAccountSetModel(accountBook)
        accountSetViewModel.reset(accountSetModels)
    }

    private fun loadSavedAccountSetModel(accountBook: AccountBook) : List<AccountSetModel> {
        val rootAccount = accountBook.rootAccount

        val json = rootAccount.getParameter(KEY_SAVED_ACCOUNT_SETS)
        // A missing or blank parameter yields no sets.
        if (StringUtil.isNullOrBlank(json)) {
            return emptyList()
        }

        return try {
            // The TypeToken keeps the List element type, which erasure would otherwise drop, so
            // Gson builds AccountSetModel items.
            val collectionType = object : TypeToken<List<AccountSetModel>>() {}.type
            gson.fromJson(json, collectionType)
        } catch (e: Exception) {
            System.err.println("Error parsing JSON for accountSets: $json")
            e.printStackTrace()
            emptyList()
        }
    }

    private fun save() {
        val currentAccountBook = featureModuleContext.currentAccountBook ?: return

        val accountBook = currentAccountBook
        val rootAccount = accountBook.rootAccount
        // The old value is removed first, then the new JSON is written without notifying
        // listeners.
        rootAccount.removeParameter(KEY_SAVED_ACCOUNT_SETS)

        val json = gson.toJson(accountSetViewModel.accountSets)
        rootAccount.setParameterNoNotify(KEY_SAVED_ACCOUNT_SETS, json)
    }

    fun accountSetModelStream(): Stream<AccountSetModel> {
        // Streams the view model's current list; nothing is read from the account book here.
        return accountSetViewModel.accountSets.stream()
    }

    companion object {
        private const val KEY_SAVED_ACCOUNT_SETS = "moneyforesight.savedAccountSets"
    }
}
