/*
 * Callback interface through which an observer receives a batch of whiteboard transactions.
 */
package com.veldatix.librarycorrectwork.whiteboard;

import java.util.List;

public interface TransactionObserver {
	public abstract void onTransaction(List<Transaction> tr);
}
