/*
 * Holds a for-in loop's target, iterated object and body; each is a plain flag that children()
 * skips.
 */
package lorlerix.analysis.ast;

/**
 * A for-in loop.
 */
public class ForInStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1023L;

	LorleRixASTNode left;
	LorleRixASTNode right;
	LorleRixASTNode body;
	boolean each;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
