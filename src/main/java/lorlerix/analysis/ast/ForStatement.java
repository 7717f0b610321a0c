/*
 * Holds a for loop's four parts; a part absent from the loop is null, and children() leaves it
 * out.
 */
package lorlerix.analysis.ast;

/**
 * A for loop.
 */
public class ForStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1024L;

	LorleRixASTNode init;
	LorleRixASTNode test;
	LorleRixASTNode update;
	LorleRixASTNode body;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
