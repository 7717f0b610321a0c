/*
 * Holds an array literal's element nodes; Gson fills elements from the JSON key of the same name.
 */
package lorlerix.analysis.ast;

import java.util.List;

/**
 * An array literal.
 */
public class ArrayExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1028L;

	List<LorleRixASTNode> elements;

	public List<LorleRixASTNode> getElements() {
		return elements;
	}

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
