/*
 * Converts a savings goal to and from a JSON object with three keys: "id", "currencyAmount" and
 * "date". The id is written as its UUID string, and the amount and date are handed to the Gson
 * context, so whatever adapters are registered for those types decide their JSON form.
 * Deserialising reads the same three keys back and builds a new goal.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.SavingsGoal;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.util.UUID;

public final class SavingsGoalSerializer implements JsonSerializer<SavingsGoal>, JsonDeserializer<SavingsGoal> {

    @Override
    public JsonElement serialize(SavingsGoal savingsGoal, Type srcType, JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", savingsGoal.getId().toString());
        // Serialising through the context, rather than by hand, means the amount and date use the
        // same form here as anywhere else they appear in the JSON.
        jsonObject.add("currencyAmount", context.serialize(savingsGoal.getCurrencyAmount()));
        jsonObject.add("date", context.serialize(savingsGoal.getDate()));
        return jsonObject;
    }

    @Override
    public SavingsGoal deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject asJsonObject = json.getAsJsonObject();
        // The id must be a JSON primitive holding a UUID string. UUID.fromString throws
        // IllegalArgumentException when the text is not in UUID form.
        final String idString = asJsonObject.getAsJsonPrimitive("id").getAsString();
        final LocalDate date = (LocalDate) context.deserialize(asJsonObject.get("date"), LocalDate.class);
        final CurrencyAmount currencyAmount = context.deserialize(asJsonObject.get("currencyAmount"), CurrencyAmount.class);
        // The constructor takes the date before the amount, which is the reverse of the order of
        // the keys in the JSON.
        return new SavingsGoal(UUID.fromString(idString), date, currencyAmount);
    }

}
