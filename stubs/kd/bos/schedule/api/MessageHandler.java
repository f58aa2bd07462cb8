// Stand-in for the host platform: marker for a task's message handler (the module's task has none).
package kd.bos.schedule.api;

public interface MessageHandler {
}
