/*
 * Holds a binary operation; children() returns left then right, following field declaration order
 * and skipping the operator.
 */
package lorlerix.analysis.ast;

/**
 * A binary operation.
 */
public class BinaryExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1016L;

	String operator;
	LorleRixASTNode left;
	LorleRixASTNode right;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
