package lorlerix.analysis.ast;

/**
 * A {@code new} expression; its callee and arguments are those of a call.
 */
public class NewExpression extends CallExpression {
	private static final long serialVersionUID = 1007L;

	/**
	 * This override makes the visitor pick its NewExpression overload instead of the call one.
	 */
	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
