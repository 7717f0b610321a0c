/*
 * Holds a logical operation's operator and both operands; children() returns left then right and
 * skips the operator string.
 */
package lorlerix.analysis.ast;

/**
 * A logical operation.
 */
public class LogicalExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1018L;

	String operator;
	LorleRixASTNode left;
	LorleRixASTNode right;

	public String getOperator() {
		return operator;
	}

	public LorleRixASTNode getLeft() {
		return left;
	}

	public LorleRixASTNode getRight() {
		return right;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
