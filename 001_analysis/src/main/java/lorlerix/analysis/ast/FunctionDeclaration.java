package lorlerix.analysis.ast;

import java.util.List;

/**
 * A function declaration; its body is a block, or an expression for an arrow function.
 */
public class FunctionDeclaration extends LorleRixASTNode {
	private static final long serialVersionUID = 1010L;

	Identifier id;
	List<LorleRixASTNode> params;
	LorleRixASTNode body;

	public Identifier getId() {
		return id;
	}

	public List<LorleRixASTNode> getParams() {
		return params;
	}

	public LorleRixASTNode getBody() {
		return body;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
