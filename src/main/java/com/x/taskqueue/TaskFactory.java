/*
 * Builds the task-queue AsyncTask that TaskTool runs for one entity.
 */
package com.x.taskqueue;

public interface TaskFactory<T> {

    AsyncTask<Object> createTask(T entity);
}
