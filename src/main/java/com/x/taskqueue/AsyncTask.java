package com.x.taskqueue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A piece of work run once on a shared background pool; when call() has ended (but not when the task was
 * cancelled) the callback is told on that same thread.
 */
public abstract class AsyncTask<T> implements Callable<T> {
    /**
     * One cached pool for all tasks: threads are made as needed and reused while idle.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private volatile Callback callback;
    private volatile boolean cancelled;
    private Future<?> future;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public synchronized void execute() {
        future = POOL.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result of call() is discarded. Exceptions are printed and not passed on,
                    // and the callback still runs.
                    call();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Read once into a local so a setCallback from another thread can't change it
                    // between the check and the call.
                    Callback c = callback;
                    // A task cancelled before this point never calls back, even if call() has
                    // already finished.
                    if (!cancelled && c != null) {
                        c.onDone();
                    }
                }
            }
        });
    }

    public synchronized void cancel(boolean mayInterruptIfRunning) {
        // Set before the future is cancelled, so a task that is still running skips its callback.
        cancelled = true;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
    }

    public interface Callback {
        /** Called once the task's work has ended. */
        boolean onDone();
    }
}
