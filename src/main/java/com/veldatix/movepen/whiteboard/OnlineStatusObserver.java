/*
 * Receives network online changes; TransactionCenter.onNetWorkChange returns its boolean result.
 */
package com.veldatix.movepen.whiteboard;

public interface OnlineStatusObserver {
	/**
	 * 网络状态变化
	 */
	boolean onNetWorkChange(boolean isOnline);
}
