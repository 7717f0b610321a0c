/*
 * Holds a yield's argument, null for a bare yield, with an accessor for visitors.
 */
package lorlerix.analysis.ast;

/**
 * A yield expression.
 */
public class YieldExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1020L;

	LorleRixASTNode argument;

	public LorleRixASTNode getArgument() {
		return argument;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
