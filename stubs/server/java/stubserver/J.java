// Stand-in replacement backend for tests and local runs (not the real service).
// J: small JSON helpers shared by the stand-in server's classes.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;

/**
 * Converts Java values to Gson trees and reads fields leniently: el maps null, strings, booleans,
 * numbers and collections recursively, rejects other types, and writes BigDecimal as a two-decimal
 * HALF_UP string. Most readers return null, a default or an empty array rather than throwing on
 * missing or malformed keys.
 */
final class J {
    private J() {}

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof BigDecimal) return new JsonPrimitive(money((BigDecimal) v));
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(el(x));
            return a;
        }
        throw new IllegalArgumentException("not JSON: " + v.getClass());
    }

    /** Builds an object from key/value pairs. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean blank(String v) {
        return v == null || v.trim().isEmpty();
    }

    static int i(JsonObject o, String k, int d) {
        String v = s(o, k);
        if (v == null) return d;
        if (v.equals("true")) return 1;
        if (v.equals("false")) return 0;
        try {
            return new BigDecimal(v.trim()).intValue();
        } catch (NumberFormatException e) {
            return d;
        }
    }

    static Long l(JsonObject o, String k) {
        String v = s(o, k);
        return v == null ? null : Long.valueOf(v);
    }

    static BigDecimal dec(JsonObject o, String k) {
        String v = s(o, k);
        try {
            return blank(v) ? null : new BigDecimal(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String money(BigDecimal d) {
        return d == null ? null : d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static boolean has(String text, String keyword) {
        return text != null && text.toLowerCase().contains(keyword.toLowerCase());
    }
}
