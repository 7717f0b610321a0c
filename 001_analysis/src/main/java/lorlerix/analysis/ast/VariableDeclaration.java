package lorlerix.analysis.ast;

import java.util.List;

/**
 * A {@code var}, {@code let} or {@code const} declaration.
 */
public class VariableDeclaration extends LorleRixASTNode {
	private static final long serialVersionUID = 1004L;

	List<VariableDeclarator> declarations;
	String kind;

	public List<VariableDeclarator> getDeclarations() {
		return declarations;
	}

	public String getKind() {
		return kind;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
