/*
 * Shared base for every parser here: static helpers read a Gson element and return a fixed
 * fallback when it is JSON null, instead of throwing. The fallbacks are "" for strings, 0 for int
 * and long, false for booleans, and a new empty array or object for containers. None of them
 * returns null.
 */
package br.gov.tordetra.govi.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class Parser {
    public static String getAsStringOrNull(JsonElement jsonElement){
        // A non-null primitive goes through Gson's getAsString, so the number 5 comes back as "5".
        if(jsonElement.isJsonNull()) return "";

        return jsonElement.getAsString();
    }

    public static int getAsIntOrNull(JsonElement jsonElement){
        if(jsonElement.isJsonNull()) return 0;

        return jsonElement.getAsInt();
    }

    public static boolean getAsBooleanOrNull(JsonElement jsonElement){
        if(jsonElement.isJsonNull()) return false;

        return jsonElement.getAsBoolean();
    }

    public static long getAsLongOrNull(JsonElement jsonElement){
        if(jsonElement.isJsonNull()) return 0;

        return jsonElement.getAsLong();
    }

    public static JsonArray getAsJsonArrayOrNull(JsonElement jsonElement){
        // A new empty array is created on each call, so callers can iterate or modify it without
        // affecting any other caller.
        if(jsonElement.isJsonNull()) return new JsonArray();

        return jsonElement.getAsJsonArray();
    }

    public static JsonObject getAsJsonObjectOrNull(JsonElement jsonElement){
        if(jsonElement.isJsonNull()) return new JsonObject();

        return jsonElement.getAsJsonObject();
    }
}
