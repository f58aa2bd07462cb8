// Stand-in for the host platform: a named pool of worker threads; work runs with the submitter's RequestContext bound.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(withContext(task));
    }

    /** Stops the pool: queued work is dropped and running work is interrupted. */
    public void close() {
        executor.shutdownNow();
    }

    /** Wraps the task so it runs with a copy of the caller's RequestContext, restoring the worker's own afterwards. */
    static <T> Callable<T> withContext(Callable<T> task) {
        RequestContext caller = RequestContext.get();
        RequestContext bound = caller == null ? null : caller.copy();
        return () -> {
            RequestContext previous = RequestContext.get();
            RequestContext.set(bound);
            try {
                return task.call();
            } finally {
                RequestContext.set(previous);
            }
        };
    }
}
