// Stand-in for the host platform: state of a dispatched task (status, progress, failure), with a way to wait for its end.
package kd.bos.schedule.api;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskInfo {

    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private final String id;
    private volatile String status = SCHEDULED;
    private volatile int progress;
    private volatile Throwable error;
    private final CountDownLatch done = new CountDownLatch(1);

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    /** The failure that ended the task, or null. */
    public Throwable getError() {
        return error;
    }

    public void started() {
        status = RUNNING;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void finished(Throwable failure) {
        this.error = failure;
        this.status = failure == null ? COMPLETED : FAILED;
        done.countDown();
    }

    /** Waits up to timeoutMillis for the task to end; true when it has ended. */
    public boolean await(long timeoutMillis) throws InterruptedException {
        return done.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
