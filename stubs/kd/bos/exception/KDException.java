// Stand-in for the host platform: unchecked platform exception carrying an ErrorCode; a Throwable among the arguments becomes the cause.
package kd.bos.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(buildMessage(errorCode, args), findCause(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static Throwable findCause(Object[] args) {
        if (args == null) {
            return null;
        }
        return (Throwable) Arrays.stream(args).filter(Throwable.class::isInstance).reduce((a, b) -> b).orElse(null);
    }

    /** The code's message with %s/%1$s slots filled from the arguments; the cause's message is appended. */
    private static String buildMessage(ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg != null && args != null && args.length > 0 && msg.contains("%")) {
            try {
                msg = String.format(Locale.ROOT, msg, args);
            } catch (IllegalFormatException e) {
                // the message is kept as written
            }
        }
        Throwable cause = findCause(args);
        if (cause != null && cause.getMessage() != null) {
            msg = (msg == null || msg.isEmpty()) ? cause.getMessage() : msg + " " + cause.getMessage();
        }
        return msg;
    }
}
