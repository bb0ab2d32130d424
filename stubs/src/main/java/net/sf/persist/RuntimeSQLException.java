/*
 * Stand-in for the Persist ORM's RuntimeSQLException (net.sf.persist is not served by Maven Central).
 */
package net.sf.persist;

/** An unchecked wrapper of a database error. */
public class RuntimeSQLException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeSQLException(String message) {
        super(message);
    }

    public RuntimeSQLException(Throwable cause) {
        super(cause);
    }
}
