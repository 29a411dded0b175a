/*
 * Predicate that TaskTool uses to pick entities for lookup or cancellation.
 */
package com.x.taskqueue;

public interface Filter<T> {

    boolean match(T item);
}
