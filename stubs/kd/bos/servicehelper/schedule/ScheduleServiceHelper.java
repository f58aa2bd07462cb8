// Stand-in for the host platform: dispatches jobs to the task executor and reports on them.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskExecutor;

public final class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    /** Starts the job's task on its own thread and returns the task id (the task's taskId field). */
    public static String dispatch(JobInfo job) {
        return TaskExecutor.start(job);
    }

    /** State of a dispatched task (status, progress, error, await), or null for an unknown id. */
    public static TaskInfo queryTask(String taskId) {
        return TaskExecutor.get(taskId);
    }
}
