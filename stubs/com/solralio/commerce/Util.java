/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: its helpers
 * between the SDK's objects and the commerce layer's.
 */
package com.solralio.commerce;

import java.util.function.Supplier;

public final class Util {
    private Util() {
    }

    /** The commerce layer's wrapper of an SDK object, made by the supplier; none for none. */
    public static <T, R> R getAsDeveloperSdk(T psdkObject, Supplier<R> wrapper) {
        return psdkObject == null ? null : wrapper.get();
    }

    /** The constant of that name; null for null, and an unknown name throws IllegalArgumentException. */
    public static <E extends Enum<E>> E getEnumFromString(String name, Class<E> type) {
        return name == null ? null : Enum.valueOf(type, name);
    }
}
