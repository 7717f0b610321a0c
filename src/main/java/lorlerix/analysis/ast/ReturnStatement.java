/*
 * Holds a return's argument, null for a bare return, in which case children() skips it.
 */
package lorlerix.analysis.ast;

/**
 * A return statement.
 */
public class ReturnStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1041L;

	LorleRixASTNode argument;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
