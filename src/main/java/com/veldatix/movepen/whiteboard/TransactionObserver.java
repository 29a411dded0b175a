/*
 * Callback that receives a batch of transactions as one list.
 */
package com.veldatix.movepen.whiteboard;

import java.util.List;

public interface TransactionObserver {

    public void onTransaction(List<Transaction> transactions);
}
