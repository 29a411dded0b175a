/*
 * Holds an integer state and a set of observers. notifyObservers copies the entity and hands that
 * copy to each observer from inside a task-queue AsyncTask.
 */
package com.x.taskqueue;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class TaskEntity implements Cloneable {

    public static final int DEFAULT = 0;
    public static final int WAITING = 1;
    public static final int RUNNING = 2;
    public static final int ERROR = 3;
    public static final int CANCELED = 4;
    public static final int PAUSED = 5;
    public static final int COMPLETED = 6;

    public int state = DEFAULT;
    /**
     * Backed by a WeakHashMap, so an observer referenced nowhere else can drop out of the set, and
     * an observer added twice is kept once.
     */
    private Set<Observer> observables = Collections.newSetFromMap(new WeakHashMap<Observer, Boolean>());

    public void addObserver(Observer observer) {
        this.observables.add(observer);
    }

    public void notifyObservers() {
        // The snapshot is a shallow Object.clone copy: its state is fixed at call time, but it
        // shares this entity's observer set.
        final Object clone = this.clone();
        new AsyncTask<Void>() {
            public Void call() throws Exception {
                for(Observer observer : TaskEntity.this.observables) {
                    observer.update(clone);
                }

                return null;
            }
        }.execute();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
