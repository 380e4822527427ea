/*
 * Gson adapter for AccountSetModel. serialize writes the id, the name, the description when
 * present, the accounts as an array of UUID strings, and the savings goals through the context.
 * deserialize reverses this, resolving each stored UUID to an Account through AccountHelper.
 * Because UUIDs that no longer resolve are dropped, a set silently loses references to such
 * accounts on load, and they disappear from storage at the next save.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.GsonUtil;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public final class AccountSetModelSerializer implements JsonSerializer<AccountSetModel>, JsonDeserializer<AccountSetModel> {

    private final AccountHelper accountHelper;

    public AccountSetModelSerializer(AccountHelper accountHelper) {
        NullArgumentException.throwIfNull(accountHelper, "accountHelper");
        this.accountHelper = accountHelper;
    }

    @Override
    public AccountSetModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject accountSetModelJsonObject = json.getAsJsonObject();
        // The id goes through the context as UUID.class, matching how serialize writes it.
        UUID id = context.deserialize(accountSetModelJsonObject.get("id"), UUID.class);
        // The name is read as a required primitive; if it is missing, getAsJsonPrimitive returns
        // null and this line throws.
        String name = accountSetModelJsonObject.getAsJsonPrimitive("name").getAsString();
        Optional<String> descriptionOptional = GsonUtil.getOptionalString(accountSetModelJsonObject.getAsJsonPrimitive("description"));
        List<Account> accounts = getAccounts(accountSetModelJsonObject);
        List<SavingsGoal> savingsGoals = getSavingsGoals(accountSetModelJsonObject, context);
        return new AccountSetModel(id, name, descriptionOptional, accounts, savingsGoals);
    }

    private List<Account> getAccounts(JsonObject accountSetModelJsonObject) {
        // accountUUIDs is required in the same way, since spliterator() is called on the array
        // without a null check.
        JsonArray accountUUIDs = accountSetModelJsonObject.getAsJsonArray("accountUUIDs");
        // The stream is parallel, but collect to a list keeps the array order. For
        // ["u1","u2","u3"] where u2 no longer resolves, the result is [account u1, account u3].
        return StreamSupport.stream(accountUUIDs.spliterator(), true)
                .map(jsonElement -> jsonElement.getAsJsonPrimitive().getAsString())
                .map(this::getAccountForUUID)
                .filter(account -> account != null)
                .collect(Collectors.toList());
    }

    /**
     * An unresolved UUID becomes null so that the filter in getAccounts can drop it.
     */
    private Account getAccountForUUID(String accountUUID) {
        return accountHelper.getAccountByUUID(accountUUID).orElse(null);
    }

    private List<SavingsGoal> getSavingsGoals(JsonObject accountSetModelJsonObject, JsonDeserializationContext context) {
        JsonArray savingsGoalArray = accountSetModelJsonObject.getAsJsonArray("savingsGoals");
        // Each element is deserialized with the context's SavingsGoal handling; order is kept as
        // above, and nothing is filtered out here.
        return StreamSupport.stream(savingsGoalArray.spliterator(), true)
                .map(jsonElement -> (SavingsGoal) context.deserialize(jsonElement, SavingsGoal.class))
                .collect(Collectors.toList());
    }

    @Override
    public JsonElement serialize(AccountSetModel src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("id", context.serialize(src.getId(), UUID.class));
        jsonObject.addProperty("name", src.getName());
        // An empty description writes no key at all, which is the case the deserializer reads back
        // as an optional value.
        src.getDescription().ifPresent(desc -> jsonObject.addProperty("description", desc));
        jsonObject.add("accountUUIDs", asJsonArray(src.getAccountUUIDs()));
        jsonObject.add("savingsGoals", asJsonArray(src.getSavingsGoals(), context));
        return jsonObject;
    }

    /**
     * The two asJsonArray overloads differ only in their parameters: plain UUID strings become
     * primitives, while savings goals need the context.
     */
    private JsonElement asJsonArray(List<String> accountUUIDs) {
        JsonArray jsonArray = new JsonArray();
        accountUUIDs.stream().forEach(accountUUID -> jsonArray.add(new JsonPrimitive(accountUUID)));
        return jsonArray;
    }

    private JsonElement asJsonArray(List<SavingsGoal> savingsGoals, JsonSerializationContext context) {
        JsonArray jsonArray = new JsonArray();
        savingsGoals.stream().forEach(savingsGoal -> jsonArray.add(context.serialize(savingsGoal, SavingsGoal.class)));
        return jsonArray;
    }
}
