/*
 * Holds the thrown expression, the only child that children() finds.
 */
package lorlerix.analysis.ast;

/**
 * A throw statement.
 */
public class ThrowStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1038L;

	LorleRixASTNode argument;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
