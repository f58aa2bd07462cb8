// Stand-in for the host platform: writes log lines to stdout (DEBUG/INFO) or stderr (WARN/ERROR).
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class ConsoleLog implements Log {

    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private final String name;

    ConsoleLog(String name) {
        this.name = name.substring(name.lastIndexOf('.') + 1);
    }

    private static int threshold() {
        String level = System.getProperty("stub.log.level", "WARN").toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(level)) {
                return i;
            }
        }
        return LEVELS.length;
    }

    /** Replaces each {} with the next argument; a Throwable left over at the end is printed as a stack trace. */
    private void write(int level, String format, Object[] args) {
        if (level < threshold()) {
            return;
        }
        Object[] values = args == null ? new Object[0] : args;
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        String text = String.valueOf(format);
        int at;
        while ((at = text.indexOf("{}", from)) >= 0 && used < values.length) {
            sb.append(text, from, at).append(values[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Throwable t = used < values.length && values[values.length - 1] instanceof Throwable
                ? (Throwable) values[values.length - 1] : null;
        PrintStream out = level >= 2 ? System.err : System.out;
        synchronized (ConsoleLog.class) {
            out.println(LocalDateTime.now().format(TIME) + " " + LEVELS[level] + " [" + Thread.currentThread().getName()
                    + "] " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }

    @Override
    public void debug(String msg) {
        write(0, msg, null);
    }

    @Override
    public void debug(String format, Object... args) {
        write(0, format, args);
    }

    @Override
    public void info(String msg) {
        write(1, msg, null);
    }

    @Override
    public void info(String format, Object... args) {
        write(1, format, args);
    }

    @Override
    public void info(String msg, Throwable t) {
        write(1, msg, new Object[]{t});
    }

    @Override
    public void warn(String msg) {
        write(2, msg, null);
    }

    @Override
    public void warn(String format, Object... args) {
        write(2, format, args);
    }

    @Override
    public void warn(String msg, Throwable t) {
        write(2, msg, new Object[]{t});
    }

    @Override
    public void warn(Throwable t) {
        write(2, String.valueOf(t), new Object[]{t});
    }

    @Override
    public void error(String msg) {
        write(3, msg, null);
    }

    @Override
    public void error(String format, Object... args) {
        write(3, format, args);
    }

    @Override
    public void error(String msg, Throwable t) {
        write(3, msg, new Object[]{t});
    }

    @Override
    public void error(Throwable t) {
        write(3, String.valueOf(t), new Object[]{t});
    }
}
