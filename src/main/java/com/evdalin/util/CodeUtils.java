package com.evdalin.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/** Enum names as protocol strings, reflective toString and key look-ups. */
public final class CodeUtils {
    private CodeUtils() {}

    /** SIGNATURE_NOT_OBTAINED becomes "signature-not-obtained". */
    public static String enumToString(Enum<?> value) {
        // Locale.ROOT keeps the result the same in every default locale, e.g. "I" stays "i" under
        // a Turkish locale.
        return value.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** The inverse of enumToString; an unknown name throws IllegalArgumentException. */
    public static <E extends Enum<E>> E stringToEnum(Class<E> type, String value) {
        return Enum.valueOf(type, value.toUpperCase(Locale.ROOT).replace('-', '_'));
    }

    public interface FieldValueGetter {
        Object getFieldValue(Object obj, Field field) throws IllegalAccessException;
    }

    /** "[ClassName field=value, ...]" over the object's instance fields. */
    public static String toString(Object obj, FieldValueGetter getter) {
        StringBuilder b = new StringBuilder("[").append(obj.getClass().getSimpleName());
        // getDeclaredFields lists only this class's own fields, not inherited ones, in no
        // guaranteed order.
        for (Field f : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            b.append(' ').append(f.getName()).append('=');
            try {
                // The getter decides how a field is read and shown. A field it can't access shows
                // as "?".
                b.append(getter.getFieldValue(obj, f));
            } catch (IllegalAccessException e) {
                b.append('?');
            }
        }
        return b.append(']').toString();
    }

    public interface KeyComparator<T, K> {
        int compare(T value, K key);
    }

    /** The first value whose key compares equal, or null. */
    public static <T, K> T findValueWithKey(T[] values, K key, KeyComparator<T, K> cmp) {
        // A linear scan, so with duplicate keys the earliest element wins.
        for (T v : values)
            if (cmp.compare(v, key) == 0)
                return v;
        return null;
    }
}
