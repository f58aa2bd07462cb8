// Stand-in for the host platform: base class of scheduled tasks; the scheduler sets taskId before execute runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    /** Id of the running task, as returned to the dispatcher. */
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public abstract MessageHandler getMessageHandle();

    /** Reports the task's progress (0..100) to the scheduler. */
    public void feedbackProgress(int progress) {
        TaskExecutor.feedbackProgress(taskId, progress);
    }

    public String getTaskId() {
        return taskId;
    }
}
