/*
 * A checked exception type whose only content is a message string.
 */
package unnamed;

public class ServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }
}
