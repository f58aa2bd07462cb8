// Stand-in for the host platform: hands out console loggers (level from system property stub.log.level, default WARN).
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new ConsoleLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new ConsoleLog(name);
    }
}
