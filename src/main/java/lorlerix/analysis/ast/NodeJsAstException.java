package lorlerix.analysis.ast;

/**
 * A program that cannot be read or translated.
 */
public class NodeJsAstException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * This also wraps Gson parse errors, keeping only their message.
	 */
	public NodeJsAstException(String message) {
		super(message);
	}
}
