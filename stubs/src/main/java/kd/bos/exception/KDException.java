// Stand-in for the platform, written from this project's calls.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
    }

    static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        return args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args);
    }
}
