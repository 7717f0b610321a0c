/*
 * Checked exception, carrying just a message, that call-graph processing declares.
 */
package unnamed;

public class CallGraphException extends Exception {
    private static final long serialVersionUID = 1L;

    public CallGraphException(String message) {
        super(message);
    }
}
