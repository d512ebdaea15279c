/* Stand-in for the ABC TrustPay client (not served by Maven Central): only the members this project calls. */
package com.abc.pay.client;

import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** A TrustPay message; GetKeyValue finds a key at any depth and gives "" when it is absent. */
public class JSON {
    private final JsonElement root;

    public JSON(String text) {
        root = JsonParser.parseString(text);
    }

    public String GetKeyValue(String key) {
        JsonElement v = find(root, key);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    private static JsonElement find(JsonElement e, String key) {
        if (e == null || !e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        if (o.has(key)) return o.get(key);
        for (Map.Entry<String, JsonElement> c : o.entrySet()) {
            JsonElement v = find(c.getValue(), key);
            if (v != null) return v;
        }
        return null;
    }
}
