/*
 * Buffers whiteboard stroke events by page and forwards them in batches to a remote group through
 * TransactionCenter. A start call opens a new list in currentTransactions, move calls append to
 * it, and an end call appends the final point and then drops the reference. Each of these calls
 * also stores the list in cache under the page UID. sendCacheTransaction passes the whole cache
 * map to TransactionCenter and then empties it. Once timerTask has run, it posts itself again
 * every second to flush the cache, and end() cancels it.
 */
package com.veldatix.librarycorrectwork.whiteboard;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TransactionManager {
	private Context mContext;
	private Handler handler;
	public TransactionManager(Context context){
		this.mContext = context;
		// The Handler is bound to the main looper, so timerTask runs on the UI thread.
		handler = new Handler(mContext.getMainLooper());
	}
	private final int TIMER_TASK_PERIOD = 1000;
	private Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			// The task removes itself before posting again, so at most one copy of it waits in the
			// queue even if run is called while another run is scheduled.
			handler.removeCallbacks(timerTask);
			sendCacheTransaction();
			handler.postDelayed(timerTask, TIMER_TASK_PERIOD);
		}
	};
	
	public void end() {
		handler.removeCallbacks(timerTask);
	}
	
	public void registerTransactionObserver(TransactionObserver observer) {
		TransactionCenter.getInstance().registerObserver(observer);
	}
	
	public void sendStartTransaction(long pageUID, float startX, float startY, int color, int paintType, float lineWidth, int orientation) {
		currentTransactions = new ArrayList<Transaction>();
		currentTransactions.add(new Transaction().makeStartTransaction(startX, startY, color, paintType, lineWidth, orientation));
		// cache holds one list per page. Starting a new stroke on a page replaces whatever that
		// page's entry held since the last flush.
		cache.put(pageUID, currentTransactions);
	}
	
	public void sendMoveTransaction(long pageUID, float stopX, float stopY, int color, int paintType, float lineWidth, int orientation) {
		
		if (currentTransactions == null) {
			// 未收到开始事件时补建笔画列表
			currentTransactions = new ArrayList<Transaction>();
		}
		
		currentTransactions.add(new Transaction().makeMoveTransaction(stopX, stopY, color, paintType, lineWidth, orientation));
		cache.put(pageUID, currentTransactions);
	}
	
	public void sendEndTransaction(long pageUID, float stopX, float stopY, int color, int paintType, float lineWidth, int orientation) {
		
		// This needs a start or move call first: if currentTransactions is null here, this line
		// throws a NullPointerException.
		currentTransactions.add(new Transaction().makeEndTransaction(stopX, stopY, color, paintType, lineWidth, orientation));
		cache.put(pageUID, currentTransactions);
		// Clearing the reference means the next move without a start opens a fresh list through
		// the null check in sendMoveTransaction.
		currentTransactions = null;
	}
	
	public void sendCacheTransaction() {
		if (cache.size() > 0) {
			TransactionCenter.getInstance().sendToRemoteGroup(mContext, cache);
			cache.clear();
		}
	}
	
	public void sendClearTransaction() {
		TransactionCenter.getInstance().sendClearToRemoteGroup(mContext);
	}
	
	
	List<Transaction> currentTransactions = new ArrayList<Transaction>();
	private int maxLength = 150;
	private Map<Long, List<Transaction>> cache = new HashMap<Long, List<Transaction>>();
	
	/**
	 * Counts the events across all pages; for example, two pages holding 3 and 5 entries give 8.
	 */
	public int getCacheSize() {
		int size = 0;
		if (cache != null) {
			for (Map.Entry<Long, List<Transaction>> entry : cache.entrySet()) {
				size += entry.getValue().size();
			}
		}
		return size;
	}
}
