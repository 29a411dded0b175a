/*
 * Receives network online changes; TransactionCenter selects one observer per key.
 */
package com.veldatix.librarycorrectwork.whiteboard;

/**
 * 网络状态变化的观察者
 */

public interface OnlineStatusObserver {
    boolean onNetWorkChange(boolean online);
}
