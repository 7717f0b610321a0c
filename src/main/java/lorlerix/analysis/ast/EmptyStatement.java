/*
 * Carries only its location, so it has no children and declares no names.
 */
package lorlerix.analysis.ast;

/**
 * An empty statement.
 */
public class EmptyStatement extends LorleRixASTNode {
	private static final long serialVersionUID = 1032L;

	@Override
	Object accept(Visitor v, Object data) throws NodeJsAstException {
		return v.visit(this, data);
	}
}
