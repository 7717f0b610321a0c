/*
 * Holds a break statement's label, which stays null when the JSON gives none.
 */
package lorlerix.analysis.ast;

/**
 * A break statement.
 */
public class BreakStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1025L;

	Identifier label;

	public Identifier getLabel() {
		return label;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
