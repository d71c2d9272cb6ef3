/*
 * Stand-in for com.gu:option 1.3, which no reachable registry serves. The directory chooser
 * (net.rdrei.android.dirchooser 3.0) calls it at run time to hold its listener. Only the members
 * that the chooser calls.
 */
package com.gu.option;

public class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<T>(null);
    }

    public static <T> Option<T> some(T value) {
        return new Option<T>(value);
    }

    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public T get() {
        return value;
    }

    public void foreach(UnitFunction<T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
