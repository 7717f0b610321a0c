/*
 * Carries only its location, so it has no children and declares no names.
 */
package lorlerix.analysis.ast;

/**
 * The {@code this} keyword.
 */
public class ThisExpression extends LorleRixASTNode {
	private static final long serialVersionUID = 1033L;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
