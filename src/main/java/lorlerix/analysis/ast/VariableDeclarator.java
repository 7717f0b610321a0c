package lorlerix.analysis.ast;

/**
 * One declarator of a variable declaration, such as {@code a = 1} in {@code var a = 1}.
 */
public class VariableDeclarator extends LorleRixASTNode {
	private static final long serialVersionUID = 1001L;

	LorleRixASTNode id;
	/**
	 * The initializer is absent when the declarator has none, as in var a;.
	 */
	LorleRixASTNode init;

	public LorleRixASTNode getId() {
		return id;
	}

	public LorleRixASTNode getInit() {
		return init;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
