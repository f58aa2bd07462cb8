// Stand-in for the host platform: creates thread pools and runs one-off background work.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private ThreadPools() {
    }

    /** A pool of exactly nThreads daemon threads named after the pool. */
    public static ThreadPool newFixedThreadPool(String name, int nThreads) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        return new ThreadPool(Executors.newFixedThreadPool(nThreads, factory));
    }

    /** Runs the work once on a new thread with the caller's RequestContext bound; failures are logged. */
    public static void executeOnce(String name, Runnable task) {
        Callable<Object> work = ThreadPool.withContext(() -> {
            task.run();
            return null;
        });
        Runnable body = () -> {
            try {
                work.call();
            } catch (Throwable e) {
                LOG.error("Background work " + name + " failed", e);
            }
        };
        new Thread(body, name).start();
    }
}
