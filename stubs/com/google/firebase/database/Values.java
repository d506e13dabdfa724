// Replacement for the Firebase Realtime Database (see FirebaseDatabase): conversion between Java
// values and the tree. Numbers are stored as Long (whole) or Double; a bean is stored as a map of
// its non-static fields, and read back field by field.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

final class Values {

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = toTree(e.getValue());
                if (v != null) {
                    map.put(String.valueOf(e.getKey()), v);
                }
            }
            return map;
        }
        try {
            // Reads every non-static declared field, private ones too, but not inherited ones,
            // while Firebase maps public getters and public fields, including inherited ones.
            for (Field f : value.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                Object v = toTree(f.get(value));
                if (v != null) {
                    map.put(f.getName(), v);
                }
            }
        } catch (IllegalAccessException e) {
            throw new DatabaseException(e.getMessage());
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static <T> T toBean(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return (T) copy(value);
        }
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " to " + type.getName());
        }
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            Map<?, ?> map = (Map<?, ?>) value;
            for (Field f : type.getDeclaredFields()) {
                Object v = map.get(f.getName());
                if (Modifier.isStatic(f.getModifiers()) || v == null) {
                    continue;
                }
                f.setAccessible(true);
                Class<?> t = f.getType();
                if ((t == int.class || t == Integer.class) && v instanceof Number) {
                    f.set(bean, ((Number) v).intValue());
                } else if ((t == long.class || t == Long.class) && v instanceof Number) {
                    f.set(bean, ((Number) v).longValue());
                } else if ((t == double.class || t == Double.class) && v instanceof Number) {
                    f.set(bean, ((Number) v).doubleValue());
                } else if (t.isInstance(v) || (t == boolean.class && v instanceof Boolean)) {
                    f.set(bean, v);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(e.getMessage());
        }
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            map.put((String) e.getKey(), copy(e.getValue()));
        }
        return map;
    }
}
