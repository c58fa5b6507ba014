/*
 * Runs submitted work one task at a time on a private single-thread executor and delivers each
 * result or failure to the main thread through a shared Handler. Both submit overloads wrap the
 * work in an anonymous FutureWorker whose done() hook reads the finished value and then posts
 * either the complete callback or the error callback. A cancelled task posts nothing, and once the
 * executor is shut down every callback is dropped. Each worker takes a sequence id from a static
 * counter shared by all pools, and the id is used only in log lines.
 */
package com.adobe.android.common.threading;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import proguard.annotation.Keep;

/**
 * Submit task to this class and receive return value and errors on the uiThread as a callback
 */
@Keep
public class SingleThreadPool {
    private static final String TAG = "SingleThreadPool";

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread finished
     * the task; being static, it is shared by all pools.
     */
    private static final Handler CALLBACK_HANDLER = new Handler(Looper.getMainLooper());

    private static long idCount = 0;
    
    /**
     * Shutdown the threadpool. Warning: threads might still be executing/running
     * Warning: executing threads cannot update the UI, if the thread is shutdown
     */
    public void shutdownNow() {
        Log.e(TAG, "shutDownNow");
        // shutdownNow attempts to interrupt the running task and discards queued ones; because the
        // fire methods check isShutdown, no callback is posted afterwards, even for a task that
        // still completes.
        executor.shutdownNow();
    }

    /**
     * We only allow single threads
     */
    private final ExecutorService executor =  Executors.newSingleThreadExecutor();

    public boolean isShutdown() {
        return this.executor.isShutdown();
    }

    public boolean isTerminated() {
        return this.executor.isTerminated();
    }

    /**
     * Try to submit. Returns null if the executor has been shutdown
     */
    @Nullable
    public <O> FutureWorker<O> submit(final Callable<O> callable,
                              final CompleteCallback<O> completeCallback,
                              final ErrorCallback errorCallback) {

        final FutureWorker<O> worker = new FutureWorker<O>(callable) {

            @Override
            protected void done() {
                // FutureTask calls done() once the task returns, throws or is cancelled, so it can
                // run on the cancelling thread rather than the pool thread.
                Log.v(FutureWorker.TAG, "[" + this.getId() + "] done. isCancelled:" + isCancelled() + ", isDone: " + isDone());
                super.done();
                if (!isCancelled()) {
                    try {
                        // get() does not block here because the task is already done; a Callable
                        // that threw arrives as an ExecutionException, which the error callback
                        // receives as is rather than its cause.
                        final O res = get();
                        fireOnCompletion(res, completeCallback);

                    } catch (InterruptedException e) {
                        fireOnError(e, errorCallback);
                    } catch (ExecutionException e) {
                        fireOnError(e, errorCallback);
                    }
                }
            }
        };

        // A shut-down pool returns null, so callers must null-check; otherwise the queued worker
        // itself is returned, letting the caller cancel it or read its id.
        if (!executor.isShutdown()) {
            executor.submit(worker);
        } else {
            return null;
        }

        return worker;
    }

    /**
    * Try to submit. Returns null if the executor has been shutdown
    */
    @Nullable
    public <O> FutureWorker submit(final Runnable runnable,
                                final CompleteCallback<O> completeCallback,
                                final ErrorCallback errorCallback, final O result) {

        // The runnable produces no value of its own, so the given result is what get() returns and
        // what the complete callback receives on success.
        final FutureWorker<O> worker = new FutureWorker<O>(runnable, result) {

            @Override
            protected void done() {
                Log.v(FutureWorker.TAG, "[" + this.getId() + "] done. isCancelled:" + isCancelled() + ", isDone: " + isDone());
                super.done();
                if (!isCancelled()) {
                    try {
                        final O res = get();
                        fireOnCompletion(res, completeCallback);
                    } catch (InterruptedException e) {
                        fireOnError(e, errorCallback);
                    } catch (ExecutionException e) {
                        fireOnError(e, errorCallback);
                    }
                }
            }
        };

        if (!executor.isShutdown()) {
            executor.submit(worker);
        } else {
            return null;
        }

        return worker;
    }

    private <O> void fireOnCompletion(final O result, @Nullable final CompleteCallback<O> completeCallback) {
        // A null callback is skipped, and after shutdown the result is dropped without notice.
        if (null != completeCallback) {
            if (!executor.isShutdown()) {
                CALLBACK_HANDLER.post(() -> completeCallback.onComplete(result));
            }
        }
    }

    private void fireOnError(final Exception e, @Nullable final ErrorCallback errorCallback) {
        if (null != errorCallback) {
            if (!executor.isShutdown()) {
                CALLBACK_HANDLER.post(() -> errorCallback.onError(e));
            }
        }
    }

    public abstract static class FutureWorker<O> extends FutureTask<O> implements Runnable {
        public static final String TAG = "FutureWorker";
        /**
         * Assigned from the static counter at construction, so ids rise in creation order across
         * all pools.
         */
        private final long id = idCount++;

        public final long getId() {
            return this.id;
        }

        public FutureWorker(final Callable<O> callable) {
            super(callable);
        }

        public FutureWorker(final Runnable runnable, final O result) {
            super(runnable, result);
        }
    }

    public interface CompleteCallback<O> {
        void onComplete(final O result);
    }

    public interface ErrorCallback {
        void onError(final Exception e);
    }
}
