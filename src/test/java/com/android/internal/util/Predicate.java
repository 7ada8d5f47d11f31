package com.android.internal.util;

/** The host's part: the framework interface that ACRA 4.9.1 uses and that Android 35 no longer ships. */
public interface Predicate<T> {
    boolean apply(T t);
}
