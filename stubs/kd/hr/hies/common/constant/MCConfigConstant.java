// Stand-in for the host platform: tunable settings of the import pipeline, read from system properties.
package kd.hr.hies.common.constant;

public final class MCConfigConstant {

    private static final String QUEUE_SIZE_KEY = "hies.import.queueSize";
    private static final int DEFAULT_QUEUE_SIZE = 2000;

    private MCConfigConstant() {
    }

    /** Capacity of the queue between the parser and the validators. */
    public static int getQueueSize() {
        Integer size = Integer.getInteger(QUEUE_SIZE_KEY, DEFAULT_QUEUE_SIZE);
        return size > 0 ? size : DEFAULT_QUEUE_SIZE;
    }
}
