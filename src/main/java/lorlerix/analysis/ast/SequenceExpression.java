/*
 * Holds the expressions of a comma sequence in source order; children() returns them in that
 * order.
 */
package lorlerix.analysis.ast;

import java.util.List;

/**
 * A comma-separated sequence of expressions.
 */
public class SequenceExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1031L;

	List<LorleRixASTNode> expressions;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
