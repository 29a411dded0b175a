/*
 * Runs entities through tasks, with a cap on how many run at once. entities is the ordered queue
 * and also keeps entities whose task is running; taskMap holds the running ones. Each add, cancel
 * and completion calls dispatch, which scans the queue from the head, so queue order decides which
 * waiting entity starts next.
 */
package com.x.taskqueue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class TaskTool<T> {

    private List<T> entities = new Vector();
    /**
     * An entity counts as running while it is a key here. Keys compare by equals, so of two equal
     * queued entities only one gets a task.
     */
    private Map<T, AsyncTask<Object>> taskMap = new ConcurrentHashMap();
    private TaskFactory<T> factory;
    private int maxRunSimultaneously = 1;

    public TaskTool(TaskFactory<T> factory) {
        this.factory = factory;
    }

    public TaskTool(TaskFactory<T> factory, int maxRunSimultaneously) {
        this.factory = factory;
        this.maxRunSimultaneously = maxRunSimultaneously;
    }

    /**
     * The head position makes this entity the next to start once a slot frees. If a slot is
     * already free, it starts now.
     */
    public synchronized void addFirst(T t) {
        this.entities.add(0, t);
        if(this.taskMap.size() < this.maxRunSimultaneously) {
            this.dispatch();
        }

    }

    public synchronized void addFirst(List<T> ts) {
        this.entities.addAll(0, ts);
        if(this.taskMap.size() < this.maxRunSimultaneously) {
            this.dispatch();
        }

    }

    public synchronized void addLast(T t) {
        this.entities.add(t);
        if(this.taskMap.size() < this.maxRunSimultaneously) {
            this.dispatch();
        }

    }

    public synchronized void addLast(List<T> ts) {
        this.entities.addAll(ts);
        if(this.taskMap.size() < this.maxRunSimultaneously) {
            this.dispatch();
        }

    }

    /**
     * Synchronized like the add, cancel and completion paths, so iteration does not overlap
     * their changes to the list.
     */
    public synchronized T getEntity(Filter<T> filter) {
        for(T t : this.entities) {
            if(filter.match(t)) {
                return t;
            }
        }

        return null;
    }

    /**
     * Returns the live list, not a copy, and changes made through it do not trigger dispatch.
     */
    public List<T> getEntities() {
        return this.entities;
    }

    /**
     * Removes only the first matching entity. dispatch runs only if that entity had a running
     * task, because removing a waiting entity frees no slot.
     */
    public synchronized void cancel(Filter<T> filter) {
        Iterator<T> iterator = this.entities.iterator();

        while(iterator.hasNext()) {
            T t = iterator.next();
            if (filter.match(t)) {
                iterator.remove();
                AsyncTask<Object> task = this.taskMap.get(t);
                if (task != null) {
                    task.cancel(true);
                    this.taskMap.remove(t);
                    this.dispatch();
                }
                break;
            }
        }
    }

    /**
     * Example with cap 2 and queue [a, b, c] where a is running: b is absent from taskMap, so it
     * starts, and then the size check stops the loop before c.
     */
    private synchronized void dispatch() {
        for(final T t : this.entities) {
            if (this.taskMap.size() >= this.maxRunSimultaneously) {
                break;
            }

            if (!this.taskMap.containsKey(t)) {
                AsyncTask<Object> task = this.factory.createTask(t);
                task.setCallback(new AsyncTask.Callback() {
                    public boolean onDone() {
                        afterDone(t);
                        return false;
                    }
                });
                task.execute();
                taskMap.put(t, task);
            }
        }

    }

    /**
     * Called from a finished task's callback. Removing t from both collections frees its slot for
     * the next waiting entity.
     */
    private synchronized void afterDone(T t) {
        this.entities.remove(t);
        this.taskMap.remove(t);
        this.dispatch();
    }
}
