// Stand-in for the host platform: runs dispatched tasks, each on its own thread, and keeps their state.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public final class TaskExecutor {

    private static final Log LOG = LogFactory.getLog(TaskExecutor.class);
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private TaskExecutor() {
    }

    /**
     * Creates the job's task class, sets its taskId and starts execute(context, params) on a new thread with
     * a copy of the caller's RequestContext bound (user and language from the job when given). The task gets
     * its own copy of the job params. Returns the task id.
     */
    public static String start(JobInfo job) {
        AbstractTask task = createTask(job.getTaskClassname());
        String taskId = String.valueOf(SEQUENCE.incrementAndGet());
        task.taskId = taskId;
        RequestContext caller = RequestContext.get();
        RequestContext context = caller == null ? new RequestContext() : caller.copy();
        if (job.getRunByUserId() != 0L) {
            context.setCurrUserId(job.getRunByUserId());
        }
        if (job.getRunByLang() != null) {
            context.setLang(job.getRunByLang());
        }
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : new HashMap<>(job.getParams());
        TaskInfo info = new TaskInfo(taskId);
        TASKS.put(taskId, info);
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            info.started();
            Throwable failure = null;
            try {
                task.execute(context, params);
            } catch (Throwable e) {
                failure = e;
                LOG.error("Task " + taskId + " (" + job.getTaskClassname() + ") failed", e);
            } finally {
                info.finished(failure);
                RequestContext.set(null);
            }
        }, "task-" + taskId);
        thread.start();
        return taskId;
    }

    private static AbstractTask createTask(String className) {
        try {
            Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            return (AbstractTask) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("Cannot create task class " + className + ": " + e);
        }
    }

    static void feedbackProgress(String taskId, int progress) {
        TaskInfo info = TASKS.get(taskId);
        if (info != null) {
            info.setProgress(progress);
        }
    }

    /** The state of a dispatched task, or null for an unknown id. */
    public static TaskInfo get(String taskId) {
        return TASKS.get(taskId);
    }
}
