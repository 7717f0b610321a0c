/*
 * Holds a conditional's test and both branches; children() returns them as test, consequent,
 * alternate.
 */
package lorlerix.analysis.ast;

/**
 * A conditional expression.
 */
public class ConditionalExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1039L;

	LorleRixASTNode test;
	LorleRixASTNode consequent;
	LorleRixASTNode alternate;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
