/*
 * Stand-in for com.gu:option 1.3 (see Option): a function the chooser passes to Option.foreach.
 */
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T t);
}
