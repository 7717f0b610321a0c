/*
 * Holds a while loop's test and body; children() returns the test first.
 */
package lorlerix.analysis.ast;

/**
 * A while loop.
 */
public class WhileStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1021L;

	LorleRixASTNode test;
	LorleRixASTNode body;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
