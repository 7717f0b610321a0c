package lorlerix.analysis.ast;

/**
 * A method of a class body; kind is "constructor", "method", "get" or "set".
 */
public class MethodDefinition extends LorleRixASTNode {
	private static final long serialVersionUID = 1008L;

	LorleRixASTNode key;
	/**
	 * The field is declared a FunctionExpression, so the reader rejects any other node type as a
	 * method's value.
	 */
	FunctionExpression value;
	String kind;
	boolean computed;

	public LorleRixASTNode getKey() {
		return key;
	}

	public FunctionExpression getValue() {
		return value;
	}

	public String getKind() {
		return kind;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
