// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree
// that can be written. setValue turns a Java value into plain nodes (String, Long, Double,
// Boolean, maps of those), reading other objects through their public getters.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    /**
     * Stores value here, replacing what was there; null deletes. The returned task is already
     * complete.
     */
    public Task<Void> setValue(Object value) {
        Object plain = toPlain(value, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
        database.write(path, plain);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Converts value to a plain node; maps and objects without any stored child give null.
     * inProgress holds the objects being converted, to refuse values that contain themselves.
     */
    private static Object toPlain(Object value, Set<Object> inProgress) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return plainNumber((Number) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (!inProgress.add(value)) {
            throw new DatabaseException("Value contains itself: " + value.getClass().getName());
        }
        try {
            Map<String, Object> children = new TreeMap<>();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putChild(children, String.valueOf(entry.getKey()), toPlain(entry.getValue(), inProgress));
                }
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    putChild(children, String.valueOf(i), toPlain(list.get(i), inProgress));
                }
            } else {
                for (Method method : value.getClass().getMethods()) {
                    String key = getterKey(method);
                    if (key == null) {
                        continue;
                    }
                    Object child;
                    try {
                        child = toPlain(method.invoke(value), inProgress);
                    } catch (Exception e) {
                        // A getter that throws (or returns something unstorable) is left out.
                        continue;
                    }
                    putChild(children, key, child);
                }
            }
            return children.isEmpty() ? null : children;
        } finally {
            inProgress.remove(value);
        }
    }

    private static void putChild(Map<String, Object> children, String key, Object child) {
        if (child != null) {
            children.put(key, child);
        }
    }

    /**
     * Whole numbers become Long, others Double.
     */
    private static Object plainNumber(Number number) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (d == Math.rint(d) && d >= -0x1p63 && d < 0x1p63) {
                return (long) d;
            }
            return d;
        }
        return number.longValue();
    }

    /**
     * The key a public getter stores its value under (getFullName and isFullName give
     * "fullName"), or null if the method is not such a getter.
     */
    private static String getterKey(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.getParameterCount() != 0
                || method.getDeclaringClass() == Object.class || method.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        String name = method.getName();
        Class<?> type = method.getReturnType();
        if (name.startsWith("get") && name.length() > 3 && type != void.class) {
            return decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2 && (type == boolean.class || type == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
