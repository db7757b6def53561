// Stand-in for Firebase Realtime Database's DataSnapshot: the data at one location (or the kept
// children of a query, in order) at the moment of an event. getValue(Class) builds the object
// with its no-argument constructor and public setters.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSnapshot {
    private final String key;
    /** A plain node as kept by FirebaseDatabase; never changed. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    /**
     * The data as String, Long, Double, Boolean or a Map of those; null if there is none.
     */
    public Object getValue() {
        return toJava(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    private static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            map.put((String) child.getKey(), toJava(child.getValue()));
        }
        return map;
    }

    private static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> target = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (target == Object.class) {
            return toJava(node);
        }
        if (target == String.class) {
            return expect(node, String.class, target);
        }
        if (target == Boolean.class || target == boolean.class) {
            return expect(node, Boolean.class, target);
        }
        if (target == Long.class || target == long.class) {
            return expect(node, Number.class, target).longValue();
        }
        if (target == Integer.class || target == int.class) {
            // A long outside the int range is silently truncated by intValue here, while
            // Firebase's mapper throws a DatabaseException for a number out of the 32-bit range.
            return expect(node, Number.class, target).intValue();
        }
        if (target == Double.class || target == double.class) {
            return expect(node, Number.class, target).doubleValue();
        }
        if (target == Float.class || target == float.class) {
            return expect(node, Number.class, target).floatValue();
        }
        if (target.isEnum()) {
            return toEnum(expect(node, String.class, target), target);
        }
        if (target.isAssignableFrom(HashMap.class)) {
            Type valueType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> map = new HashMap<>();
            Map<?, ?> children = expect(node, Map.class, target);
            for (Map.Entry<?, ?> child : children.entrySet()) {
                map.put((String) child.getKey(), convert(child.getValue(), valueType));
            }
            return map;
        }
        return toObject(expect(node, Map.class, target), target);
    }

    private static <T> T expect(Object node, Class<T> kind, Class<?> target) {
        if (!kind.isInstance(node)) {
            throw new DatabaseException("Failed to convert a value of type "
                    + node.getClass().getName() + " to " + target.getName());
        }
        return kind.cast(node);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toEnum(String name, Class<?> target) {
        try {
            return Enum.valueOf((Class<Enum>) target, name);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("No constant " + name + " in enum " + target.getName(), e);
        }
    }

    /**
     * Builds a target with its no-argument constructor and calls the public setter of each key
     * that has one (setFullName for "fullName"); other keys are ignored.
     */
    private static Object toObject(Map<?, ?> node, Class<?> target) {
        Object object;
        try {
            Constructor<?> constructor = target.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot create " + target.getName()
                    + ": it needs a constructor without arguments", e);
        }
        Set<String> done = new HashSet<>();
        // Only public setters are filled here, and a key without one is skipped silently, while
        // Firebase's mapper also fills public fields and logs a warning for each key it cannot
        // place.
        for (Method method : target.getMethods()) {
            String name = method.getName();
            if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.getParameterCount() != 1
                    || !name.startsWith("set") || name.length() <= 3 || method.isAnnotationPresent(Exclude.class)) {
                continue;
            }
            String key = DatabaseReference.decapitalize(name.substring(3));
            if (!node.containsKey(key) || !done.add(key)) {
                continue;
            }
            Object argument = convert(node.get(key), method.getGenericParameterTypes()[0]);
            if (argument == null && method.getParameterTypes()[0].isPrimitive()) {
                continue;
            }
            try {
                method.invoke(object, argument);
            } catch (InvocationTargetException e) {
                throw new DatabaseException("Setter " + name + " of " + target.getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Cannot call " + name + " of " + target.getName(), e);
            }
        }
        return object;
    }
}
