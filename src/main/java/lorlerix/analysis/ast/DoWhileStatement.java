/*
 * Holds a do-while loop's body and test; children() returns the body first, following field order.
 */
package lorlerix.analysis.ast;

/**
 * A do-while loop.
 */
public class DoWhileStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1022L;

	LorleRixASTNode body;
	LorleRixASTNode test;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
