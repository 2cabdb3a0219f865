// The start's value syntax: JSON for plain values; {"$": "pkg.Class", "list": [...]} for a typed
// Pigeon value (built with the class's own fromList) and {"$": "pkg.Enum", "name": "X"} for an
// enum constant. Printing writes typed values as Class(field, ...) from their toList().
package net.zalnezo.browser.start;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between command text and the Java values that channel calls and answers carry. parse
 * reads one JSON value and fromJson maps it recursively to lists, maps, numbers, enum constants or
 * typed objects, the last built by reflection on the named class. print goes the other way for
 * display, falling back to the value's own string form whenever reflection fails.
 */
final class Values {
    private Values() {}

    static Object parse(String text) throws Exception {
        // Blank or null text means no value at all, which callers pass on as null arguments.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return fromJson(new JSONTokener(text.trim()).nextValue(), false);
    }

    /** Inside a typed value (int64) integers are Long, as Dart's Pigeon codec writes every int. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromJson(Object json, boolean int64) throws Exception {
        if (json == null || json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i), int64));
            }
            return list;
        } else if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.has("$")) {
                // A "$" key makes the object a typed value; Class.forName throws if the class is
                // not present, and Enum.valueOf throws on an unknown name.
                Class<?> type = Class.forName(object.getString("$"));
                if (type.isEnum()) {
                    return Enum.valueOf((Class) type, object.getString("name"));
                }
                // fromList is looked up as declared on the class and made accessible, so it need
                // not be public; the list is parsed with int64 set, so every integer inside,
                // nested ones too, becomes Long.
                Method fromList = type.getDeclaredMethod("fromList", ArrayList.class);
                fromList.setAccessible(true);
                return fromList.invoke(null, new ArrayList<>((List<Object>) fromJson(object.getJSONArray("list"), true)));
            }
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key), int64));
            }
            return map;
        } else if (int64 && (json instanceof Integer || json instanceof Long)) {
            return ((Number) json).longValue();
        } else if (json instanceof Long) {
            long value = (Long) json;
            // Outside one, a Long that fits in an int is narrowed: 7 becomes Integer 7, while
            // 3000000000 stays Long.
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        return json;
    }

    static String print(Object value) {
        try {
            return print(value, new StringBuilder()).toString();
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    private static StringBuilder print(Object value, StringBuilder out) throws Exception {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            // JSONObject.quote can escape "/" as "\/"; the replace turns it back, so "a/b" prints
            // as "a/b".
            out.append(JSONObject.quote((String) value).replace("\\/", "/"));
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Enum) {
            out.append(((Enum<?>) value).name());
        } else if (value instanceof byte[]) {
            // Byte arrays print only their length, for example bytes[16].
            out.append("bytes[").append(((byte[]) value).length).append("]");
        } else if (value instanceof int[] || value instanceof long[] || value instanceof double[] || value instanceof float[]) {
            out.append(value instanceof int[] ? Arrays.toString((int[]) value)
                    : value instanceof long[] ? Arrays.toString((long[]) value)
                    : value instanceof double[] ? Arrays.toString((double[]) value) : Arrays.toString((float[]) value));
        } else if (value instanceof List) {
            out.append('[');
            String sep = "";
            for (Object o : (List<?>) value) {
                print(o, out.append(sep));
                sep = ", ";
            }
            out.append(']');
        } else if (value instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys print under the same rules as values, so a string key is quoted: {"a": 1}.
                print(e.getValue(), print(e.getKey(), out.append(sep)).append(": "));
                sep = ", ";
            }
            out.append('}');
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            out.append(value);
        } else {
            // Any other object is printed through its declared toList: a class Foo whose toList
            // gives [1, "x"] prints as Foo(1, "x").
            Method toList = value.getClass().getDeclaredMethod("toList");
            toList.setAccessible(true);
            List<?> fields = (List<?>) toList.invoke(value);
            out.append(value.getClass().getSimpleName()).append('(');
            String sep = "";
            for (Object o : fields) {
                print(o, out.append(sep));
                sep = ", ";
            }
            out.append(')');
        }
        return out;
    }

    static JSONObject object(String text) throws JSONException {
        return new JSONObject(text);
    }
}
