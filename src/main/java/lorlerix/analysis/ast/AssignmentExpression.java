/*
 * Holds an assignment's operator and both sides; Gson fills each field from the JSON key of the
 * same name, so renaming a field breaks reading.
 */
package lorlerix.analysis.ast;

/**
 * An assignment.
 */
public class AssignmentExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1015L;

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
