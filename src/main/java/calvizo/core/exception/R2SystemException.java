package calvizo.core.exception;

/**
 * Checked failure of a calvizo utility (I/O, network, package lookup); the cause is kept.
 */
public class R2SystemException extends Exception {

    private static final long serialVersionUID = 1L;

    public R2SystemException(String message) {
        super(message);
    }

    public R2SystemException(Throwable cause) {
        super(cause);
    }
}
