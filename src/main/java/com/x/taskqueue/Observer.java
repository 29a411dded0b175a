/*
 * Receiver of the entity snapshots that TaskEntity.notifyObservers passes to update.
 */
package com.x.taskqueue;

public interface Observer {

    void update(Object data);
}
