/*
 * A checked exception that carries only a message, with no cause.
 */
package unnamed;

public class AnalysisException extends Exception {
    private static final long serialVersionUID = 1L;

    public AnalysisException(String message) {
        super(message);
    }
}
