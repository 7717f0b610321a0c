/*
 * An AnalysisException subtype that carries only a message.
 */
package unnamed;

public class MissingElementsException extends AnalysisException {
    private static final long serialVersionUID = 1L;

    public MissingElementsException(String message) {
        super(message);
    }
}
