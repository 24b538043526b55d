// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

/** Thrown for an unknown field, a bad expression or a value that cannot be converted. */
public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }
}
