/*
 * Holds the single AccountSetViewModel and persists it as a JSON string in a parameter of the
 * current account book's root account. onAccountBookOpened reads and parses that string and resets
 * the view model with the result. Saving is driven by a property-change listener on the view
 * model, so every change re-serializes and rewrites the whole list. Both loading and saving return
 * without doing anything when no account book is open.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * In-memory store for all AccountSetModels within the current AccountBook.
 */
public class AccountSetModelRepository {

    private static final String KEY_SAVED_ACCOUNT_SETS = "moneyforesight.savedAccountSets";

    private final Gson gson;

    private final FeatureModuleContext featureModuleContext;

    private final AccountSetViewModel accountSetViewModel = new AccountSetViewModel();

    public AccountSetModelRepository(FeatureModuleContext featureModuleContext, Gson gson) {
        NullArgumentException.throwIfNull(featureModuleContext, "featureModuleContext");
        NullArgumentException.throwIfNull(gson, "gson");
        this.featureModuleContext = featureModuleContext;
        this.gson = gson;
        // Every property change of the view model, whatever the property, leads to a full save.
        accountSetViewModel.addPropertyChangeListener(evt -> save());
    }

    public AccountSetViewModel getAccountSetViewModel() {
        return accountSetViewModel;
    }

    /**
     * synchronized so that two overlapping opens cannot interleave their load and reset.
     */
    public synchronized void onAccountBookOpened() {
        AccountBook accountBook = featureModuleContext.getCurrentAccountBook();
        if (accountBook == null) {
            return;
        }
        List<AccountSetModel> accountSetModels = loadSavedAccountSetModel(accountBook);
        accountSetViewModel.reset(accountSetModels);
    }

    /**
     * A missing or blank parameter yields no sets. A parse failure is printed to stderr and also
     * yields an empty list instead of failing the open, so the next save replaces the stored
     * string.
     */
    private List<AccountSetModel> loadSavedAccountSetModel(AccountBook accountBook) {
        Account rootAccount = accountBook.getRootAccount();
        String json = rootAccount.getParameter(KEY_SAVED_ACCOUNT_SETS);
        if (StringUtil.isNullOrBlank(json)) {
            return Collections.emptyList();
        }
        try {
            // The TypeToken keeps the List element type, so Gson builds AccountSetModel objects
            // instead of generic maps.
            Type collectionType = new TypeToken<List<AccountSetModel>>() {}.getType();
            return gson.fromJson(json, collectionType);
        } catch (Exception e) {
            System.err.println("Error parsing JSON for accountSets: " + json);
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    private void save() {
        AccountBook accountBook = featureModuleContext.getCurrentAccountBook();
        if (accountBook == null) {
            return;
        }
        Account rootAccount = accountBook.getRootAccount();
        // The old value is removed before the new JSON is stored, and setParameterNoNotify is used
        // to write it.
        rootAccount.removeParameter(KEY_SAVED_ACCOUNT_SETS);
        String json = gson.toJson(accountSetViewModel.getAccountSets());
        rootAccount.setParameterNoNotify(KEY_SAVED_ACCOUNT_SETS, json);
    }

    /**
     * The stream is drawn from the view model's current list on each call.
     */
    public Stream<AccountSetModel> accountSetModelStream() {
        return accountSetViewModel.getAccountSets().stream();
    }
}
