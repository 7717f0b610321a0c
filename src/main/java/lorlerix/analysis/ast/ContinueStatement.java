/*
 * Holds a continue statement's label, null when the statement has none.
 */
package lorlerix.analysis.ast;

/**
 * A continue statement.
 */
public class ContinueStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1026L;

	Identifier label;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
