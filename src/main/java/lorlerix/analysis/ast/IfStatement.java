/*
 * Holds an if statement's test and branches; alternate is null without an else, and children()
 * then skips it.
 */
package lorlerix.analysis.ast;

/**
 * An if statement.
 */
public class IfStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1017L;

	LorleRixASTNode test;
	LorleRixASTNode consequent;
	LorleRixASTNode alternate;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
