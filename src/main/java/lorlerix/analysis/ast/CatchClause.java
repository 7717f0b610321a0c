/*
 * Holds a catch clause's parameter and body; a body of any type other than BlockStatement fails
 * reading with a NodeJsAstException.
 */
package lorlerix.analysis.ast;

/**
 * The catch clause of a try statement.
 */
public class CatchClause extends LorleRixASTNode {
	private static final long serialVersionUID = 1030L;

	LorleRixASTNode param;
	BlockStatement body;

	public LorleRixASTNode getParam() {
		return param;
	}

	public BlockStatement getBody() {
		return body;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
