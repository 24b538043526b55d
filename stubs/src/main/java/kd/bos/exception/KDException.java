// Stand-in for the platform, written from this project's calls.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
    }

    static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        return args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
